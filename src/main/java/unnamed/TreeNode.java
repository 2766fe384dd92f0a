/*
 * Reads a tree of named nodes from a packet in which nodes are written in depth-first preorder.
 * Each node's fields are followed by all of its subtrees before its next sibling. readArray reads
 * a count and then that many trees. readNode rebuilds each tree with an explicit stack instead of
 * recursion and links children to their parent. readFields decodes one node, and its flag byte
 * decides whether the node is a leaf or how many child slots it has.
 */
package unnamed;

import java.io.IOException;
import java.util.Stack;

public final class TreeNode {
    public String signature;
    public String name;
    public boolean leaf;
    public boolean flagged;
    public TreeNode parent;
    public int id;
    public TreeNode[] children;

    /**
     * A negative count returns null, and a count of 0 returns an empty array.
     */
    public static TreeNode[] readArray(final Packet packet) {
        try {
            // keeps the IOException handler valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            final byte count = packet.readByte();
            if (count < 0) {
                return null;
            }
            final TreeNode[] array = new TreeNode[count];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readNode(packet);
            }
            return array;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The top of the stack is the node being filled. Its first null slot gets the next node read
     * from the packet, which is then pushed. A node is popped once it is a leaf or all its slots
     * are filled, so the read order matches preorder.
     */
    private static TreeNode readNode(final Packet packet) {
        final TreeNode root = readFields(packet);
        final Stack pending = new Stack();
        pending.push(root);
        while (!pending.empty()) {
            final TreeNode node = (TreeNode) pending.peek();
            int i = 0;
            if (node.children != null) {
                while (i < node.children.length && node.children[i] != null) {
                    ++i;
                }
            }
            if (node.children == null || i == node.children.length) {
                pending.pop();
                continue;
            }
            final TreeNode child = readFields(packet);
            child.parent = node;
            node.children[i] = child;
            pending.push(child);
        }
        return root;
    }

    private static TreeNode readFields(final Packet packet) {
        final TreeNode treeNode = new TreeNode();
        treeNode.name = packet.readString();
        treeNode.id = packet.readInt();
        treeNode.signature = packet.readString();
        // Flag byte: 0x80 sets flagged, 0x40 marks a leaf with null children, and otherwise the
        // low six bits give 0 to 63 child slots. Example: 0x83 gives a flagged node with 3
        // children, and 0x40 gives a leaf.
        final byte byte1 = packet.readByte();
        if ((byte1 & 0x80) != 0x0) {
            treeNode.flagged = true;
        }
        if ((byte1 & 0x40) != 0x0) {
            treeNode.leaf = true;
        } else {
            treeNode.children = new TreeNode[byte1 & 0x3F];
        }
        return treeNode;
    }
}
