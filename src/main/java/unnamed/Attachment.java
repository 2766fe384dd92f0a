package unnamed;

/**
 * Mail attachment entry representing an item or gold attached to
 * an in-game mail message.
 */
public final class Attachment {
    /** Attachment type (2 = item, otherwise gold). */
    public byte type;

    /** Item template ID. */
    public int itemId;

    /** Icon sheet of the item (or of gold). */
    public byte iconType;

    /** Icon frame of the item. */
    public byte iconIndex = -1;

    /** Item quality. */
    public byte quality = -1;

    /** Gold amount (or item-specific value). */
    public int amount;

    /** Item display name; null until known. */
    public String itemName = null;

    /** Item type, as in Item.type. */
    public byte itemType = -1;

    /**
     * Returns a human-readable description of the attachment.
     *
     * @return string describing the attachment contents
     */
    public final String toString() {
        // Type 2 lists icon sheet, item id and amount. Any other type is reported as gold with the
        // amount only.
        if (type == 2) {
            return new StringBuffer()
                    .append("\u7269\u54c1")
                    .append(iconType)
                    .append("-->")
                    .append(itemId)
                    .append("-->")
                    .append(amount)
                    .toString();
        }
        return new StringBuffer()
                .append("\u91d1\u94b1-->")
                .append(amount)
                .toString();
    }
}
