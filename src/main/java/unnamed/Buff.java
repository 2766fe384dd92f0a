package unnamed;

/**
 * Active buff on the player, shown in the buff list.
 */
public final class Buff {
   public int buffId;
   public String name;
   public int remaining = -1;
   public byte level;
   /**
    * State 1 draws the name in red. Any other value draws it in green.
    */
   public byte state = -1;
   public byte iconId;
   public String description = "";
}
