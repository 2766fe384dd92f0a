/*
 * Keeps the client's skill list and turns server packets into combat feedback, skill updates and
 * cast requests. The constructor registers the instance with EventBus for the packet types that
 * onMessage switches on and the negative codes that onEvent switches on. The static vectors
 * allSkills and learnedSkills share the same Skill objects: a type 20 packet rebuilds both, type
 * 24 levels up or adds one, and type 19 refreshes costs. Lookups, canCastSkill, getSkillsByType
 * and buildSkillItems read them. To cast, canCastSkill checks the player's state, the target and
 * the range, then runs applySkillStatus and finishSkillCast; castSkillToTarget then sends a type
 * 21 packet.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SkillManager implements ResponseHandler {

   /**
    * getSkillScale divides by this value and finishSkillCast copies it into skillFlag, so right
    * after a cast the scale equals the full ItemSlot.barScale.
    */
   private static short skillScaleDivisor = 25;
   public static short skillFlag = 0;
   /**
    * Holds every skill from the last type 20 packet, in packet order. learnedSkills holds the
    * subset with level above zero, plus any skill a type 24 packet adds, so a change to a Skill
    * shows through both lists.
    */
   public static Vector  allSkills = new Vector();
   public static Vector  learnedSkills = new Vector();

   /**
    * The codes registered here match the cases of onMessage (10, 19, 20, 24, 1150, 1151) and of
    * onEvent (the negative ones); a code missing here never reaches either switch.
    */
   public SkillManager() {
      EventBus.addListener((short)10, this);
      EventBus.addListener((short)20, this);
      EventBus.addListener((short)24, this);
      EventBus.addListener((short)19, this);
      EventBus.addListener((short)1150, this);
      EventBus.addListener((short)1151, this);
      EventBus.addListener((short)-60, this);
      EventBus.addListener((short)-86, this);
      EventBus.addListener((short)-10, this);
      EventBus.addListener((short)-11, this);
      EventBus.addListener((short)-12, this);
      EventBus.addListener((short)-791, this);
   }

   /**
    * Each case must read fields in the exact order the packet carries them, because an early
    * return leaves the rest of the packet unread.
    */
   public final void onMessage(Packet packet) {
      switch(packet.type) {
      case 10:
         try {
            // Only results 0 and 6 go on to read the hit body below. Every other result shows a
            // message or does nothing, then returns.
            byte result = packet.readByte();
            int damageStyle = 0;
            switch(result) {
            case 0:
               break;
            case 1:
               Label2 label;
               // The miss text is shown over the local player and its label height is cut by 10;
               // markTargetState may also shift it sideways.
               markTargetState(label = ((GameState)GameState.instance).messageSink.showMessage("未命中"), GameState.instance);
               label.height -= 10;
               return;
            case 4:
               ((GameState)GameState.instance).messageSink.showMessage("精气不足，不能释放。");
               // This reply carries a slot id, and that slot in bar 0 is reset.
               BuffManager.resetSlot((byte)0, packet.readInt());
               return;
            case 5:
               ((GameState)GameState.instance).messageSink.showMessage("技能尚未准备好");
               return;
            case 6:
               damageStyle = 1;
               break;
            case 10:
               ((GameState)GameState.instance).messageSink.showMessage("技能尚未准备好");
               return;
            case 11:
               String immuneText = "免疫";
               if(GameState.selectedTarget != null) {
                  ((GameObjectView)GameState.selectedTarget).messageSink.showMessage(immuneText);
               }
               return;
            case 21:
               this.showDefenseResult(packet, "闪避");
               return;
            case 25:
               this.showDefenseResult(packet, "抵抗");
               return;
            default:
               return;
            }

            int attackerId = packet.readInt();
            int targetId = packet.readInt();
            int damage;
            // Any positive damage switches to style 2, so style 1 from result 6 is kept only when
            // the damage is negative.
            if((damage = packet.readInt()) > 0) {
               damageStyle = 2;
            }

            Character target;
            // An unknown or off-screen target ends handling here, so no effects or damage text are
            // shown for hits out of view.
            if((target = (Character)SpriteManager.getSprite(targetId)) == null || !Collision.isOnScreen(target.posX + CameraManager.cameraX, target.posY + CameraManager.cameraY)) {
               return;
            }

            // A layer 2 target is treated as a Summon. Its move target is cleared and it plays a
            // hit state from its current state: state 1 gives 11, state 0 gives 10, and nextState
            // keeps 1 or 0 to return to.
            if(target.layer == 2) {
               Summon monster = (Summon)target;
               monster.targetY = -1;
               monster.targetX = -1;
               int hitAnim = target.messageSink.state % 2 + 10;
               target.messageSink.nextState = target.messageSink.state % 2;
               target.messageSink.setState(hitAnim);
            }

            // An effect byte of zero or more is followed by one frame byte; a negative one has no
            // frame byte. The target's effect uses the same layout.
            byte attackerEffect = packet.readByte();
            GameObjectView attacker;
            // When the attacker is unknown, handling stops before the target's effect bytes are
            // read.
            if((attacker = SpriteManager.getSprite(attackerId)) == null) {
               return;
            }

            if(attackerEffect >= 0 && attacker != null) {
               addHurtEffect(attacker, attackerEffect, packet.readByte());
            }

            byte targetEffect;
            if((targetEffect = packet.readByte()) >= 0) {
               addHurtEffect((GameObjectView)target, targetEffect, packet.readByte());
            }

            if(attacker.layer == 2) {
               Summon monster = (Summon)attacker;
               monster.targetY = -1;
               monster.targetX = -1;
            }

            // The attacker turns to face the target, but only when it is the local player or a
            // layer 1 sprite, cast to Player.
            if(attacker == GameState.instance || attacker.layer == 1) {
               applySkillAnimation(target, (Player)attacker, true);
            }

            if(damage == 0) {
               return;
            }

            // Zero damage has already returned above, so only non-zero numbers float over the
            // target.
            target.messageSink.addFloatTextWithKind(String.valueOf(damage), (byte)damageStyle);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return;
      case 19:
         this.updateSkillLevels(packet);
         return;
      case 20:
         byte count;
         // A count of zero or less leaves both lists and the skill bar as they were.
         if((count = packet.readByte()) > 0) {
            if(allSkills.size() > 0) {
               allSkills.removeAllElements();
            }

            if(learnedSkills.size() > 0) {
               learnedSkills.removeAllElements();
            }

            // Bar 0 is cleared before the reload, so its slots are dropped along with the old
            // list.
            BuffManager.clearSlots((byte)0);

            for(int index = 0; index < count; ++index) {
               // skill id, parent id and level are packed into one int
               int packedId = packet.readInt();
               Skill skill;
               (skill = new Skill()).skillId = packedId >> 16;
               skill.parentId = packedId >> 8 & 0xff;
               skill.level = packedId & 0xff;
               short requirements = packet.readShort();
               // The high byte is the required role level and the low byte the skill points;
               // 0x0A02 gives 10 and 2.
               skill.requiredRoleLevel = (byte)(requirements >> 8);
               skill.requiredSkillPoints = (byte)requirements;
               // The byte is signed, but bits 7 and 6 survive the widening: byte 0xC0 (-64) gives
               // castType 1 and learned true.
               short flags = (short)packet.readByte();
               skill.castType = (byte)(flags >> 7 & 1);
               skill.learned = (flags >> 6 & 1) == 1;
               skill.element = packet.readByte();
               skill.targetType = packet.readByte();
               skill.name = packet.readString();
               skill.description = packet.readString();
               skill.effect = packet.readString();
               skill.castTime = packet.readInt();
               skill.spiritCost = packet.readShort();
               skill.cooldown = packet.readInt();
               skill.nextCastTime = packet.readInt();
               skill.nextSpiritCost = packet.readShort();
               skill.nextCooldown = packet.readInt();
               skill.maxLevel = packet.readByte();
               skill.unlockLevel = packet.readByte();
               skill.iconIndex = packet.readShort();
               // This byte is read and thrown away to keep the stream aligned.
               packet.readByte();
               skill.sortOrder = packet.readByte();
               // The list starts with the default attack, which OK on a hostile target casts.
               if(index == 0) {
                  GameState.instance.lastHitY = (short)skill.skillId;
               }
               allSkills.addElement(skill);
               // A skill with level 0 is listed but not learned, so it has no bar slot or
               // shortcut.
               if(skill.level > 0) {
                  learnedSkills.addElement(skill);
               }
            }

            // UI event 19000 is sent after every full reload and after each type 24 change.
            UiManager.dispatchEvent(19000);
            System.out.println(new StringBuffer().append("SkillManager.updateAllSkills() skill loaded. count ").append(count).toString());
         }
         return;
      case 24:
         int packedValue;
         // The high 16 bits are the skill id and the low 16 bits the energy spent. For example,
         // 0x00070003 upgrades skill 7 and takes 3 energy. A negative id only deducts energy and
         // refreshes the bar.
         int skillId = (packedValue = packet.readInt()) >> 16;
         GameState.instance.addEnergy(-(packedValue & 0xffff));
         if(skillId >= 0) {
            Skill learnedSkill;
            // An already-learned skill just reads its new data, and its level goes up by one. An
            // unlearned one found in allSkills also goes from level 0 to 1, joins learnedSkills
            // and, when castType is 1, gets a bar slot. An unknown id leaves the body unread.
            if((learnedSkill = findLearnedSkill(skillId)) != null) {
               readSkillData(packet, learnedSkill);
            } else {
               Skill newSkill;
               if((newSkill = findSkill(skillId)) != null) {
                  readSkillData(packet, newSkill);
                  learnedSkills.addElement(newSkill);
                  if(newSkill.castType == 1) {
                     BuffManager.addSkillSlot((byte)0, newSkill);
                  }
               }
            }

            UiManager.dispatchEvent(19000);
         }

         BuffManager.refreshBar((byte)0);
         return;
      case 1150:
         BuffManager.resetSlot((byte)0, packet.readInt());
         return;
      case 1151:
         GameObjectView sprite;
         // The effect bytes are read only for a known layer 1 sprite; otherwise they stay in the
         // packet.
         if((sprite = SpriteManager.getSprite(packet.readInt())) != null && sprite.layer == 1) {
            byte effectModel = packet.readByte();
            byte effectFrame = packet.readByte();
            setHurtEffect((Character)sprite, effectModel, effectFrame);
         }
         return;
      default:
         break;
      }
   }

   /**
    * Each entry starts with a flag byte; a zero flag stops reading, so later entries are skipped.
    * A valid entry carries an int id and two shorts of spirit cost, and the skill title is rebuilt
    * from them.
    */
   private void updateSkillLevels(Packet packet) {
      byte count;
      if((count = packet.readByte()) <= 0) {
         return;
      }

      for(int index = 0; index < count; ++index) {
         byte valid;
         if((valid = packet.readByte()) == 0) {
            return;
         }

         int skillId = packet.readInt();
         short spiritCost = packet.readShort();
         short nextSpiritCost = packet.readShort();
         Skill skill;
         if((skill = findSkill(skillId)) != null) {
            skill.spiritCost = spiritCost;
            skill.nextSpiritCost = nextSpiritCost;
            skill.title = skill.describe();
         }
      }

   }

   /**
    * Reads the id of the sprite that dodged or resisted and shows the text over it, if that sprite
    * is known.
    */
   private void showDefenseResult(Packet packet, String text) {
      int spriteId = packet.readInt();
      Character character;
      if((character = (Character)SpriteManager.getSprite(spriteId)) != null) {
         markTargetState(character.messageSink.showMessage(text), character);
      }

   }

   /**
    * Sets the label's marginX to 2 when the local player has its walking flag set, or when another
    * character stands left of the local player; otherwise the label is left as it is.
    */
   private static void markTargetState(Label2 label, Character character) {
      if(character == GameState.instance) {
         if(GameState.instance.walking) {
            label.marginX = 2;
         }
      } else if(character.posX < GameState.instance.posX) {
         label.marginX = 2;
      }

   }

   /**
    * Turns a character toward a source. Direction is 0 when the source is mainly at larger y, 2
    * when it is mainly at smaller y, and 1 when it is sideways or on an exact diagonal. Mirroring
    * is used only when it is sideways to the left. For example, a source offset of (-10, 3) gives
    * direction 1, mirrored.
    */
   public static void applySkillAnimation(GameObjectView source, Character character, boolean attacking) {
      if(source == null) {
         return;
      } else {
         int deltaX = source.posX - character.posX;
         int deltaY = source.posY - character.posY;
         int absX = Math.abs(deltaX);
         int absY = Math.abs(deltaY);
         byte direction;
         if(deltaY < 0) {
            if(absY > absX) {
               direction = 2;
            } else {
               direction = 1;
            }
         } else if(absY > absX) {
            direction = 0;
         } else {
            direction = 1;
         }

         boolean mirrored;
         if(deltaX < 0 && direction == 1) {
            mirrored = true;
         } else {
            mirrored = false;
         }

         // A character facing itself keeps its current mirror flag and takes its direction from
         // its sink's frameOffset.
         if(source == character) {
            mirrored = character.walking;
            direction = character.messageSink.frameOffset();
         }

         // The walking field stores the mirror flag, and markTargetState reads it.
         character.walking = mirrored;
         if(character.layer == 8 || character.layer == 1) {
            Player player = (Player)character;
            // The attack animation is chosen from the current state. States 0-2 give effect
            // state+6 and add 15 to nextState; 3-5 give animation state+12 and effect state+3;
            // 15-17 and 18-20 map down by 9 and 12; 9-14 stop the animation with no effect. For
            // example, state 4 gives animation 16 and effect 7.
            if(attacking) {
               player.setState(mirrored, direction);
               int animIndex = player.messageSink.nextState;
               player.messageSink.nextState = player.messageSink.state;
               int modelIndex = 0;
               int frame = player.messageSink.state;
               // A pending cast light forces state 9, so the attack takes the stop branch and the
               // light is cleared.
               if(player.hasLight) {
                  frame = 9;
                  player.hasLight = false;
               }

               int effectFrame;
               if(frame < 3) {
                  effectFrame = frame + 6;
                  animIndex += 15;
               } else if(frame < 6) {
                  animIndex = frame + 12;
                  effectFrame = frame + 3;
               } else if(frame >= 15 && frame <= 17) {
                  animIndex = frame;
                  effectFrame = frame - 9;
               } else if(frame >= 18 && frame <= 20) {
                  animIndex = frame - 3;
                  effectFrame = frame - 12;
               } else if(frame >= 9 && frame <= 14) {
                  player.messageSink.nextState = animIndex;
                  player.messageSink.stopAnim();
                  return;
               } else {
                  effectFrame = frame;
                  player.messageSink.nextState = animIndex;
               }

               if(effectFrame != -1) {
                  AvatarView effect = new AvatarView();
                  // Only directions 0 and 2 load a blade model (indexes 0 and 1). Sideways attacks
                  // add the effect without setting a model.
                  if(player.direction == 0) {
                     modelIndex = 0;
                  } else if(player.direction == 2) {
                     modelIndex = 1;
                  } else {
                     modelIndex = -1;
                  }

                  if(modelIndex >= 0) {
                     if(GameResources.daoGuangModels == null) {
                        GameResources.loadDaoGuangModels();
                     }

                     effect.setModel(GameResources.daoGuangModels[modelIndex]);
                  }

                  // The effect frame moves to the second set of 18 when sprite slot 7 is present
                  // or on even frame counts; effect 7 becomes 25.
                  if((player.messageSink.animState != null && player.messageSink.animState.sprites[7] != null || MainGameCanvas.frameCounter % 2 == 0)) {
                     effectFrame += 18;
                  }

                  effect.setState(effectFrame);
                  effect.offsetY = -10;
                  player.messageSink.nextState = animIndex;
                  player.messageSink.setState(effectFrame);
                  player.target = effect;
                  player.messageSink.children.addElement(effect);
               }

               // Every attack that ends here sets an 8000 stun timer and returns before
               // setDirection.
               player.stunTimer = 8000;
               return;
            }

            player.messageSink.setDirection(direction);
         } else {
            character.messageSink.setDirection(direction);
         }

      }
   }

   /**
    * Checks the model index against magicModels and the frame against that model's animations, and
    * logs either overflow. A valid effect is added as a child of the sink, so several can stack at
    * once.
    */
   private static void addHurtEffect(GameObjectView view, byte modelIndex, byte frame) {
      if(view == null) {
         return;
      } else if(modelIndex >= 0 && modelIndex < GameResources.magicModels.length) {
         AnimModel model = GameResources.magicModels[modelIndex];
         if(frame >= 0 && frame < model.animations.length) {
            if(view.messageSink == null) {
               return;
            } else {
               AvatarView effect = new AvatarView();
               effect.setModel(model);
               effect.setState(frame);
               effect.offsetY = -10;
               view.messageSink.children.addElement(effect);
               return;
            }
         } else {
            System.out.println("SkillManager.addHurtEffectAni() 技能光效动画越界.");
         }
      } else {
         StringBuffer buffer = new StringBuffer();
         System.out.println(buffer.append("SkillManager.addHurtEffectAni() 技能光效模型越界。").append(modelIndex).append("/").append(GameResources.magicModels.length).toString());
      }
   }

   /**
    * Reads the type 24 body, which differs from the type 20 layout: requirements are two separate
    * bytes and there is no name. Each call raises the level by exactly one.
    */
   private static void readSkillData(Packet packet, Skill skill) {
      ++skill.level;
      skill.requiredRoleLevel = packet.readByte();
      skill.requiredSkillPoints = packet.readByte();
      skill.description = packet.readString();
      skill.effect = packet.readString();
      skill.castTime = packet.readInt();
      skill.spiritCost = packet.readShort();
      skill.cooldown = packet.readInt();
      skill.nextCastTime = packet.readInt();
      skill.nextSpiritCost = packet.readShort();
      skill.nextCooldown = packet.readInt();
      skill.title = skill.describe();
      skill.iconIndex = packet.readShort();
   }

   /**
    * Searches in list order and returns the first matching id, or null when the list is empty or
    * has no match.
    */
   public static Skill findLearnedSkill(int skillId) {
      if(learnedSkills.size() > 0) {
         Enumeration elements = learnedSkills.elements();

         while(elements.hasMoreElements()) {
            Skill skill;
            if((skill = (Skill)elements.nextElement()).skillId == skillId) {
               return skill;
            }
         }
      }

      return null;
   }

   private static Skill findSkill(int skillId) {
      if(allSkills.size() > 0) {
         Enumeration elements = allSkills.elements();

         while(elements.hasMoreElements()) {
            Skill skill;
            if((skill = (Skill)elements.nextElement()).skillId == skillId) {
               return skill;
            }
         }
      }

      return null;
   }

   /**
    * A negative target id means the currently selected target is used instead.
    */
   public static void castSkill(int skillId, int targetId) {
      if(targetId < 0) {
         castSkillToTarget(skillId);
      } else {
         sendSkillUse(skillId, targetId);
      }
   }

   public static void castSkillToTarget(int skillId) {
      // When nothing is selected, the server receives -1 as the target.
      int targetId = -1;
      if(GameState.selectedTarget != null) {
         targetId = GameState.selectedTarget.objectId;
      }

      sendSkillUse(skillId, targetId);
   }

   /**
    * Uses the default skill id saved from the first entry of the type 20 list, passing move mode 4
    * so that an out-of-range target is walked to. Trade mode 1 blocks it.
    */
   public static void castDefaultSkill() {
      if(GameState.instance.tradeMode == 1) {
         return;
      } else {
         GameState.pendingAction = 2;
         short playerId = GameState.instance.lastHitY;

         ItemSlot slot;
         if(canCastSkill(slot = BuffManager.findSlot((byte)0, playerId), playerId, (byte)4)) {
            castSkillToTarget(playerId);
         }
      }
   }

   /**
    * Returns true only when the caller should go on to send the cast. The checks run in a fixed
    * order: a dead player or an unlearned skill fails silently, then silence, stun and frenzy,
    * then spirit cost against mana. Element 4 skills skip the target checks: with a team they open
    * a SkillRequest window instead.
    */
   public static boolean canCastSkill(ItemSlot slot, int skillId, byte moveMode) {
      if(GameState.instance.hp <= 0) {
         return false;
      } else {
         Skill skill;
         if((skill = findLearnedSkill(skillId)) == null) {
            return false;
         } else {
            if(skill.learned && GameState.instance.hasFlagBit()) {
               ((GameState)GameState.instance).messageSink.showMessage("沉默中，不能施放技能");
               return false;
            }

            if((GameState.instance.drawMask & 8) != 0) {
               ((GameState)GameState.instance).messageSink.showMessage("眩晕中，不能施放技能");
               return false;
            }

            if((GameState.instance.drawMask & 4) != 0) {
               ((GameState)GameState.instance).messageSink.showMessage("狂乱中，不能施放技能");
               return false;
            }

            if(skill.spiritCost > GameState.instance.mana) {
               ((GameState)GameState.instance).messageSink.showMessage("精气不足，不能施放技能");
               return false;
            }

            if(skill.element == 4) {
               if(TeamManager.teamMembers != null) {
                  SkillRequest panel;
                  UiManager.addWindow(panel = new SkillRequest(slot, skillId));
                  return false;
               }

               applySkillStatus(skill);
               finishSkillCast(slot);
               return true;
            }

            // The player turns toward the selected target even when a later check rejects the
            // cast.
            applySkillAnimation(GameState.selectedTarget, GameState.instance, false);
            if(skill.unlockLevel == 1) {
               if(GameState.selectedTarget == null) {
                  ((GameState)GameState.instance).messageSink.showMessage("没有选中目标");
                  return false;
               } else if(skill.targetType == 0 && GameState.isTargetType(GameState.selectedTarget.ownerId)) {
                  return false;
               } else if(GameState.selectedTarget.layer == 3) {
                  return false;
               } else {
                  boolean inRange;
                  if(GameState.selectedTarget == null) {
                     inRange = false;
                  } else {
                     int distance = GraphicUtil.approxDistance(GameState.instance.posX, GameState.instance.posY, GameState.selectedTarget.posX, GameState.selectedTarget.posY);
                     // iconIndex serves as the cast range and is raised to at least 15 on the
                     // Skill itself. With range 15 and distance 20, the player walks toward the
                     // target and this call returns false.
                     if(skill.iconIndex < 15) {
                        skill.iconIndex = 15;
                     }

                     // out of range: walk towards the target first
                     if(distance > skill.iconIndex) {
                        PathNavigator.moveTo(skill.iconIndex, moveMode, GameState.selectedTarget.posX, GameState.selectedTarget.posY);
                        inRange = false;
                     } else {
                        inRange = true;
                     }
                  }

                  if(!inRange) {
                     return false;
                  }
               }
            }

            applySkillStatus(skill);
            finishSkillCast(slot);
            return true;
         }
      }
   }

   /**
    * A null slot does nothing. Casting anything but the default skill sets skillFlag, so
    * getSkillScale returns the full bar scale.
    */
   public static void finishSkillCast(ItemSlot slot) {
      if(slot != null) {
         slot.syncBar();
         BuffManager.propagateToPeers(slot);
         if(slot.itemId != GameState.instance.lastHitY) {
            skillFlag = skillScaleDivisor;
         }

      }
   }

   /**
    * Integer math: with barScale 40, a skillFlag of 25 gives 40 and a skillFlag of 10 gives 16.
    */
   public static int getSkillScale() {
      return ItemSlot.barScale * skillFlag / skillScaleDivisor;
   }

   /**
    * Stops path movement and resets the player's state first. A running cast timer is ended by
    * sending packet 41. A skill with cast time then starts a new timer, sets hasLight and attaches
    * model 3's effect at the skill's sortOrder frame.
    */
   public static void applySkillStatus(Skill skill) {
      PathNavigator.reset();
      ((GameState)GameState.instance).messageSink.setStateForPlayer(GameState.instance);
      GameState.instance.hasLight = false;
      if(MainGameCanvas.timerLimit > 0) {
         NetworkClient.queuePacket(PacketWriter.obtain((short)41));
         MainGameCanvas.timerElapsed = 0;
         MainGameCanvas.timerLimit = -1;
      }

      if(skill.castTime > 0) {
         MainGameCanvas.timerLimit = skill.castTime;
         MainGameCanvas.timerElapsed = 0;
         ((GameState)GameState.instance).messageSink.applyFrame();
         GameState.instance.hasLight = true;
         setHurtEffect(GameState.instance, (byte)3, skill.sortOrder);
      }

   }

   /**
    * Uses the same bounds checks as addHurtEffect, but the effect becomes the sink's parent, so it
    * replaces any earlier one rather than stacking.
    */
   private static void setHurtEffect(Character character, byte modelIndex, byte frame) {
      if(character == null) {
         return;
      } else if(modelIndex >= 0 && modelIndex < GameResources.magicModels.length) {
         AnimModel model = GameResources.magicModels[modelIndex];
         if(frame >= 0 && frame < model.animations.length) {
            if(character.messageSink == null) {
               return;
            } else {
               AvatarView effect = new AvatarView();
               effect.setModel(model);
               effect.setState(frame);
               effect.offsetY = -10;
               character.messageSink.parent = effect;
               return;
            }
         } else {
            System.out.println("SkillManager.addHurtEffectAni() 技能光效动画越界.");
         }
      } else {
         StringBuffer buffer = new StringBuffer();
         System.out.println(buffer.append("SkillManager.addHurtEffectAni() 技能光效模型越界。").append(modelIndex).append("/").append(GameResources.magicModels.length).toString());
      }
   }

   /**
    * Remembers the target in lastNpcId, then writes the int target id followed by the skill id as
    * a short, which keeps only its low 16 bits.
    */
   private static void sendSkillUse(int skillId, int targetId) {
      PacketWriter packet;
      GameState.instance.lastNpcId = targetId;
      (packet = PacketWriter.obtain((short)21)).writeInt(targetId);
      packet.writeShort(skillId);
      NetworkClient.queuePacket(packet);
   }

   /**
    * Type 2 returns five blank skills. For other types, learnable and title are recomputed for
    * every skill before filtering. Learnable needs enough rank and energy and a level below
    * maxLevel, and it is false when there is no player instance.
    */
   public static Vector getSkillsByType(byte castType) {
      Vector result = new Vector();
      if(castType == 2) {
         for(int index = 0; index < 5; ++index) {
            result.addElement(new Skill());
         }

         return result;
      } else if(allSkills.size() == 0) {
         return result;
      } else {
         Enumeration elements = allSkills.elements();

         while(elements.hasMoreElements()) {
            Skill skill = (Skill)elements.nextElement();
            skill.learnable = GameState.instance != null && GameState.instance.rank >= skill.requiredRoleLevel && GameState.instance.energy >= skill.requiredSkillPoints && skill.level < skill.maxLevel;
            skill.title = skill.describe();
            if(skill.castType == castType) {
               result.addElement(skill);
            }
         }

         return result;
      }
   }

   /**
    * position counts every learned skill, so itemId is an index into learnedSkills. With learned
    * [type 0, type 1], the single slot gets itemId 1. The array is then trimmed to the slots
    * filled.
    */
   public static ShortcutSlot[] buildSkillItems() {
      ShortcutSlot[] slots = new ShortcutSlot[learnedSkills.size()];
      int count = 0;
      int position = 0;
      Enumeration elements = learnedSkills.elements();

      while(elements.hasMoreElements()) {
         Skill skill = (Skill)elements.nextElement();
         if(skill.castType == 1 && skill.level > 0) {
            ShortcutSlot slot = new ShortcutSlot();
            slot.primaryHolder.kind = GameResources.itemIcons;
            slot.primaryHolder.index = skill.parentId;
            slot.primaryHolder.phase = (byte)skill.level;
            slot.text = skill.name;
            slot.itemId = position;
            slot.kind = new Byte((byte)0);
            slots[count++] = slot;
         }

         ++position;
      }

      if(count == 0) {
         return new ShortcutSlot[0];
      } else {
         ShortcutSlot[] trimmed;
         System.arraycopy(slots, 0, trimmed = new ShortcutSlot[count], 0, trimmed.length);
         return trimmed;
      }
   }

   /**
    * -791 and -60 only show a message. -86, -12, -11 and -10 also cancel the skill in progress.
    */
   public final void onEvent(int code, Object data) {
      switch(code) {
      case -791:
         ((GameState)GameState.instance).messageSink.showMessage("距离太远");
         break;
      case -86:
         ((GameState)GameState.instance).messageSink.showMessage("技能被打断");
         cancelSkill();
         return;
      case -60:
         ((GameState)GameState.instance).messageSink.showMessage("物品尚未就绪");
         return;
      case -12:
         ((GameState)GameState.instance).messageSink.showMessage("目标不能是友方");
         cancelSkill();
         return;
      case -11:
         ((GameState)GameState.instance).messageSink.showMessage("目标不是友方");
         cancelSkill();
         return;
      case -10:
         ((GameState)GameState.instance).messageSink.showMessage("目标已死亡");
         cancelSkill();
         return;
      default:
         break;
      }
   }

   /**
    * Resets the player's state and clears the selected target.
    */
   private static void cancelSkill() {
      ((GameState)GameState.instance).messageSink.setStateForPlayer(GameState.instance);
      GameState.clearTarget();
   }

   public static void requestSkillReset() {
      // Packet 25 carries no body.
      NetworkClient.queuePacket(PacketWriter.obtain((short)25));
   }
}
