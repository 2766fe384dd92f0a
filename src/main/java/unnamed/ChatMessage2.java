/*
 * Plain message record; a new one starts with title "!!!" and id -1.
 */
package unnamed;

public final class ChatMessage2 {

	public byte type;
	public String title;
	public int id;
	public int level = 0;
	public String hint;
	public String detail;
	public Object value;

	public ChatMessage2() {
		this.title = "!!!";
		this.id = -1;
	}
}
