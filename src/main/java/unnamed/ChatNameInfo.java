/*
 * Holds a chat sender's identity fields and turns them into a markup string with a player or
 * system prefix, the player name in brackets, and the title.
 */
package unnamed;

public final class ChatNameInfo
{
  public int id;
  public String playerName;
  public String title;
  public String guildName;
  public byte camp;
  public int vipLevel;
  public String remark;
  public String tag;
  public Attachment ownerInfo;

  public ChatNameInfo(){
    this.tag = "";
  }

  public final String toString(){
    String strColor=null;
    // A camp plus id above zero picks the player prefix. A total of zero or less, such as id 0
    // with camp 0, picks the system prefix.
    if(this.camp+this.id>0){
        strColor="/Y0xffffff[玩家]y/";
    }else{
        strColor="/Y0xff0000[系统]y/";
    }

    String name = new StringBuffer().append(strColor).
               append("/Y0xfc9b02(").append(this.playerName).append(")").toString();
    String str = new StringBuffer().append(name).append(this.title).append("y/").toString();
    return str;
  }
}
