/*
 * Keeps each summon's list of option ids in line with server messages. The constructor subscribes
 * to message types 363 and 364. onMessage reads fixed six-byte records, each an int object id and
 * a short option id. For each record it scans SpriteManager.sprites, handling only layer-2
 * entries, casting them to Summon and matching them by objectId. Type 363 adds the option id to
 * matching summons, and 364 removes it.
 */
package unnamed;

import java.util.Enumeration;

public final class TalkEventListener implements ResponseHandler
{
  public TalkEventListener()
  {
    EventBus.addListener((short)363, this);
    EventBus.addListener((short)364, this);
  }

  public final void onMessage(Packet response)
  {
    switch (response.type)
    {
    case 363:
        // An int takes 4 bytes and a short 2, so 18 remaining bytes give 3 records. Bytes left
        // over after whole records are not read.
        int itemCount = response.remaining() / 6;
        for (int i = 0; i < itemCount; i++)
        {
          int targetId = response.readInt();
          short posIndex = response.readShort();
          Enumeration slotsEnum = SpriteManager.sprites.elements();
          while (slotsEnum.hasMoreElements())
          {
            Drawable element;
            Summon targetSlot;
            if ((element = (Drawable)slotsEnum.nextElement()).layer != 2){
                continue;
            }
            if ((targetSlot = (Summon)element).objectId != targetId)
              continue;
            // Grows optionIds by one element per match and puts the new id last. For example, [4,
            // 7] plus 9 becomes [4, 7, 9], and an id already present is added again.
            if (targetSlot.optionIds == null){
              targetSlot.optionIds = new int[1];
            }else{
              int[] grown = new int[targetSlot.optionIds.length + 1];
              System.arraycopy(targetSlot.optionIds, 0, grown, 0, targetSlot.optionIds.length);
              targetSlot.optionIds = grown;
            }
            targetSlot.optionIds[(targetSlot.optionIds.length - 1)] = posIndex;
          }
        }
    case 364:
        int closeCount = response.remaining() / 6;
        for (int j = 0; j < closeCount; j++)
        {
          int closeTarget = response.readInt();
          short closeId = response.readShort();
          System.out.println(new StringBuffer().append("TalkManager.closeTalk() npc id ").append(closeTarget).append(" talkId ").append(closeId).toString());
          Enumeration enumSprites = SpriteManager.sprites.elements();
          while (enumSprites.hasMoreElements())
          {
            Drawable sprite;
            Summon closeSlot;
            if ((sprite = (Drawable)enumSprites.nextElement()).layer != 2){
                continue;
            }
            if ((closeSlot = (Summon)sprite).objectId != closeTarget)
              continue;
            // Summons without options are skipped. Otherwise the array TaskManager.removeId
            // returns replaces the old one.
            if (closeSlot.optionIds == null)
              continue;
            closeSlot.optionIds = TaskManager.removeId(closeSlot.optionIds, closeId);
          }
        }
    }
  }

  /**
   * Only packets matter to this listener, so events are ignored.
   */
  public final void onEvent(int eventId, Object data)
  {
  }
}
