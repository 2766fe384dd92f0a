/*
 * Holds a group's numeric fields and an array of GuildMember entries, keyed by each entry's score.
 * Every method scans items linearly and needs it non-null. Removal rebuilds the array one slot
 * shorter.
 */
package unnamed;

public final class ItemGroup {

    public byte typeCode = 0;

    public int id = -1;
    public byte state;
    public int value;
    public int amount;
    public int count;
    public int cost;
    public int minValue;
    public int maxValue;
    public int level;
    public int index;

    public String name = "";

    public GuildMember[] items;

    // Item lookup by objectId
    public final GuildMember findItemById(int objectId)
    {
        // The first entry whose score equals objectId is returned, so later entries with the same
        // score are never found.
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].score == objectId)
            {
                return items[i];
            }
        }
        return null;
    }

    // Remove item by objectId
    public final void removeItemById(int objectId)
    {
        // Without a match the group is kept as it is.
        if (findItemById(objectId) == null)
        {
            return;
        }
        int itemCount = items.length;
        // A copy is taken because items is replaced with a shorter array before the loop reads the
        // old entries.
        GuildMember[] oldItems = new GuildMember[itemCount];
        System.arraycopy(items, 0, oldItems, 0, itemCount);

        items = new GuildMember[itemCount - 1];

        // With duplicate scores, each match rebuilds items from oldItems, so only the last match
        // is dropped. For scores at indexes 1 and 3 of 5, the result holds old 0, 1, 2 and 4.
        for (int i = 0; i < itemCount; i++)
        {
            if (oldItems[i].score == objectId)
            {
                // Copy before removal point
                System.arraycopy(oldItems, 0, items, 0, i);
                // Copy after removal point
                if (i != itemCount - 1)
                {
                    // For 5 entries and a match at i = 1, old[0] stays in slot 0 and old[2..4]
                    // move to slots 1 to 3. This copy is skipped for the last index because the
                    // first copy already fills every slot.
                    System.arraycopy(oldItems, i + 1, items, i, itemCount - i - 1);
                }
            }
        }
    }

    public final GuildMember findItemByName(String name) {
        for (int i = 0; i < this.items.length; i++) {
            // The match is exact and case-sensitive. The first entry with an equal name wins.
            if (this.items[i].memberName.equals(name))
            {
                return this.items[i];
            }
        }
        return null;
    }

    /**
     * Only the first entry with a matching score gets the new tier; with no match nothing changes.
     */
    public final void setItemState(int itemId, byte state) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].score == itemId)
            {
                items[i].tier = state;
                return;
            }
        }
    }
}
