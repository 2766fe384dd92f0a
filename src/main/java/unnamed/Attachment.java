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

    /** Quantity of items. */
    public byte quantity;

    /** Item level. */
    public byte level = -1;

    /** Item quality. */
    public byte quality = -1;

    /** Gold amount (or item-specific value). */
    public int amount;

    /** Item display name. */
    public String label = null;

    /** Item kind. */
    public byte kind = -1;

    /**
     * Returns a human-readable description of the attachment.
     *
     * @return string describing the attachment contents
     */
    public final String toString() {
        // Type 2 lists quantity, item id and amount. Any other type is reported as gold with the
        // amount only.
        if (type == 2) {
            return new StringBuffer()
                    .append("\u7269\u54c1")
                    .append(quantity)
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
