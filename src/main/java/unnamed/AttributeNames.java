/*
 * Maps numeric attribute indices to display names through one static Hashtable that all callers
 * share. registerNames fills the table and has to run before attributeName can return any
 * registered name. Until then, and for any index never registered, attributeName builds a fallback
 * from the prefix "属性" plus the number.
 */
package unnamed;

import java.util.Hashtable;

public final class AttributeNames {
    /**
     * Keys are Integer-boxed indices and values are Strings; only even indices are registered.
     */
    private static Hashtable names = new Hashtable();

    public static String attributeName(int attrIndex) {
        Object name;
        // Example: attributeName(3) finds no entry and returns "属性3", while attributeName(2)
        // returns the registered label.
        if ((name = names.get(new Integer(attrIndex))) == null) {
            return new StringBuffer().append("属性").append(attrIndex).toString();
        } else {
            return (String) name;
        }

    }

    public static void registerNames() {
        // Calling this again only overwrites the same keys with the same values; indices 90 and 92
        // reuse the labels of 10 and 12.
        names.put(new Integer(2), "力量");
        names.put(new Integer(4), "身法");
        names.put(new Integer(6), "体质");
        names.put(new Integer(8), "灵气");
        names.put(new Integer(10), "血气值");
        names.put(new Integer(12), "精气值");
        names.put(new Integer(14), "物理攻击");
        names.put(new Integer(16), "物理防御");
        names.put(new Integer(18), "法术攻击");
        names.put(new Integer(20), "法术防御");
        names.put(new Integer(22), "破甲值");
        names.put(new Integer(24), "护甲值");
        names.put(new Integer(26), "物理抵抗率");
        names.put(new Integer(28), "命中等级");
        names.put(new Integer(30), "命中率");
        names.put(new Integer(32), "闪避等级");
        names.put(new Integer(34), "闪避率");
        names.put(new Integer(36), "暴击等级");
        names.put(new Integer(38), "暴击率");
        names.put(new Integer(40), "免爆等级");
        names.put(new Integer(42), "免爆率");
        names.put(new Integer(44), "减速抗性");
        names.put(new Integer(46), "定身抗性");
        names.put(new Integer(48), "眩晕抗性");
        names.put(new Integer(50), "恐惧抗性");
        names.put(new Integer(52), "封咒抗性");
        names.put(new Integer(86), "血气回复");
        names.put(new Integer(88), "精气回复");
        names.put(new Integer(90), "血气值");
        names.put(new Integer(92), "精气值");
        names.put(new Integer(102), "暴击倍数");
    }
}
