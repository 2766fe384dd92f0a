/*
 * Holds one skill's data for its current level and its next level, and turns it into tooltip text
 * with describe. describe picks one of five layouts from castType, level, maxLevel and learnable.
 * It then calls the append helpers for requirements, current-level cast data and next-level cast
 * data. The text carries inline segments, each opened by /Y with a hex value and closed by y/.
 * Times are stored in milliseconds and shown in seconds.
 */
package unnamed;

public final class Skill {
    public int skillId;
    public int level;
    /**
     * -1 in parentId, castType, element and targetType marks the value as unset; a negative
     * castType makes describe return the fixed no-skill text.
     */
    public int parentId = -1;
    public byte castType = -1;
    public boolean learned;
    public String name = "";
    public String description = "";
    public byte requiredRoleLevel;
    public byte requiredSkillPoints;
    public String effect = "";
    public byte element = -1;
    public byte targetType = -1;
    public int castTime = 0;
    public short spiritCost = 0;
    public int cooldown = 0;
    public byte maxLevel = 0;
    public int nextCastTime = 0;
    public short nextSpiritCost = 0;
    public int nextCooldown = 0;
    public String title;
    public String hint;
    public boolean learnable;
    public byte unlockLevel;
    public short iconIndex;
    public byte sortOrder;

    {
        // Runs after the field initializers above, so title takes the empty name rather than any
        // name set later.
        this.title = this.name;
        this.hint = "";
        this.iconIndex = (short) 20;
    }

    public final String describe() {
        if (this.castType < 0) {
            return "无技能。";
        } else {
            StringBuffer info;
            (info = new StringBuffer()).append("/Y0xfc9b02技能名称：[");
            info.append(this.name);
            info.append("]y/\n");
            // A new Skill has level and maxLevel both 0, so once castType is non-negative it takes
            // this maximum-level branch until those fields are set.
            if (this.level == this.maxLevel) {
                info.append("/Y0xfc9b02\u5f53\u524d\u7b49\u7ea7\u4e3a\u6700\u9ad8\uff0c\u65e0\u9700\u5347\u7ea7\u3002y/\n");
                info.append("/Y0x00ff00");
                info.append(this.description);
                this.appendCastInfo(info);
                info.append("y/");
            } else if (!this.learnable) {
                if (this.level > 0) {
                    info.append(this.description);
                    this.appendCastInfo(info);
                    info.append("\n");
                }

                info.append("/Y0xff0000条件不足不能学习。y/");
                this.appendRequirements(info);
                info.append("/Y0x00ff00");
                info.append(this.effect);
                this.appendNextLevelInfo(info);
                info.append("y/");
            } else if (this.level <= 0) {
                info.append("/Y0xff0000可学习该技能。y/");
                this.appendRequirements(info);
                info.append("/Y0x00ff00");
                info.append(this.effect);
                this.appendNextLevelInfo(info);
                info.append("y/");
            } else {
                info.append(this.description);
                this.appendCastInfo(info);
                info.append("\n");
                info.append("/Y0xfc9b02下一等级：y/");
                this.appendRequirements(info);
                info.append("/Y0x00ff00");
                info.append(this.effect);
                this.appendNextLevelInfo(info);
                info.append("y/");
            }

            return info.toString();
        }
    }

    private void appendRequirements(StringBuffer msg) {
        msg.append("\n/Y0xfc9b02\u6240\u9700\u6280\u80fd\u70b9\uff1ay//Y0xffff00");
        msg.append(this.requiredSkillPoints);
        msg.append("y/\n/Y0xfc9b02\u6240\u9700\u89d2\u8272\u7b49\u7ea7\uff1ay//Y0xffff00");
        msg.append(this.requiredRoleLevel);
        msg.append("y/\n");
    }

    public final void appendCastInfo(StringBuffer info) {
        if (this.castTime > 0) {
            double castTime;
            // Example: 1500 ms gives 1.5 and is appended as a double, while 2000 ms gives 2.0,
            // which equals its int part, so 2 is appended.
            int castTimeInt = (int) (castTime = (double) this.castTime / 1000.0D);
            info.append("\u65bd\u653e\u65f6\u95f4");
            if (castTime > (double) castTimeInt) {
                info.append(castTime);
            } else {
                info.append(castTimeInt);
            }

            info.append("\u79d2");
        } else if (this.castType != 0) {
            info.append("\u77ac\u53d1");
        }

        if (this.spiritCost > 0) {
            info.append("\uff0c\u6d88\u8017\u7cbe\u6c14");
            info.append(this.spiritCost);
            info.append("\u70b9");
        }

        if (this.castType != 0) {
            if (this.cooldown > 0) {
                double cooldown;
                int cooldownInt = (int) (cooldown = (double) this.cooldown / 1000.0D);
                info.append("\uff0c\u6280\u80fd\u51b7\u5374\u65f6\u95f4");
                if (cooldown > (double) cooldownInt) {
                    info.append(cooldown);
                } else {
                    info.append(cooldownInt);
                }

                info.append("\u79d2");
            } else {
                // Without a cooldown, a closing character ends the text instead.
                info.append("\u3002");
            }
        }

    }

    private void appendNextLevelInfo(StringBuffer info) {
        // Same scheme as appendCastInfo for the next-level fields, except that the cast time is
        // shown only for a non-zero castType and a cooldown is also followed by a closing
        // character.
        if (this.castType != 0) {
            if (this.nextCastTime > 0) {
                double nextCastTime;
                int nextCastTimeInt = (int) (nextCastTime = (double) this.nextCastTime / 1000.0D);
                info.append("\u65bd\u653e\u65f6\u95f4");
                if (nextCastTime > (double) nextCastTimeInt) {
                    info.append(nextCastTime);
                } else {
                    info.append(nextCastTimeInt);
                }

                info.append("\u79d2");
            } else {
                info.append("\u77ac\u53d1");
            }
        }

        if (this.nextSpiritCost > 0) {
            info.append("\uff0c\u6d88\u8017\u7cbe\u6c14");
            info.append(this.nextSpiritCost);
            info.append("\u70b9");
        }

        if (this.castType != 0) {
            if (this.nextCooldown > 0) {
                double nextCooldown;
                int nextCooldownInt = (int) (nextCooldown = (double) this.nextCooldown / 1000.0D);
                info.append("\uff0c\u6280\u80fd\u51b7\u5374\u65f6\u95f4");
                if (nextCooldown > (double) nextCooldownInt) {
                    info.append(nextCooldown);
                } else {
                    info.append(nextCooldownInt);
                }

                info.append("\u79d2\u3002");
            } else {
                info.append("\u3002");
            }
        }

    }
}
