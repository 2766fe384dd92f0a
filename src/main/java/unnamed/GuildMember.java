/*
 * Holds one guild member's score, name, rank level and tier, and turns the rank level into a
 * title.
 */
package unnamed;

public final class GuildMember {

    public int score;
    public String memberName;
    public byte rankLevel;
    public byte tier;

    /**
     * Levels 0 to 4 map to ascending titles; any other value gets the same title as level 0.
     */
    public final String getRankTitle() {
        String rankName;
        switch (this.rankLevel) {
            case 0:
                rankName = "帮众";
                break;
            case 1:
                rankName = "精英";
                break;
            case 2:
                rankName = "长老";
                break;
            case 3:
                rankName = "副帮";
                break;
            case 4:
                rankName = "帮主";
                break;
            default:
                rankName = "帮众";
                break;
        }
        return rankName;
    }
}
