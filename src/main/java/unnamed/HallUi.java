/*
 * Static helpers for a game hall's MIDP screens: a chat form, drawing routines and a binary
 * message codec. The chat form is built lazily by initTalkForm, shown by showTalkForm and filled
 * by addTalkText, and they share static state such as talkField, talkMode and talkHistory. The
 * drawing methods paint framed dialogs, sprites and digits, and drawScrollableList paints text
 * wrapped by wrapText starting at a shared scrollOffset that incrementScroll and decrementScroll
 * move. encodeTable/writeTable and decodeTable/readTable turn a Hashtable into a length-prefixed
 * block of tagged fields and back, using readVarInt and writeVarInt for the variable-length int
 * type.
 */
package unnamed;

import com.selbevex.kjava.netplatform.hall.MoMoHall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
* <p>Description:游戏大厅界面处理类 </p>
*/

public class HallUi {
    //界面相关
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    /**
     * Row pitch for text: the small system font's height plus 2 pixels; the dialog methods use it
     * to size their text area.
     */
    public static final int lineHeight=HallUi.font.getHeight()+2;

    /**
     * Sprite sheet shared by both dialog methods, loaded from /dia.png on first use; if loading
     * fails it stays null and the next draw tries again.
     */
    private static Image diaImage;

    public static long tick=0L;
    /**
     * Filled by loadHeadImages with 16 tiles of 16x16 pixels.
     */
    public static Image[] headImages;
    public static Image[] images;

    /**
     * Recent chat entries, trimmed by addTalkText to the 10 newest, with the oldest at index 0.
     */
    public static Vector talkHistory = new Vector();
    /**
     * Target of outgoing chat: 0 for the same-table entry of sendWayChoice, 1 for the hall entry.
     */
    public static byte talkMode = 0;
    public static long stamp =0l;
    public static long serial =0l;
    public static byte state = 0;
    private static Form talkForm;
    /**
     * Shared input field that keeps its text across showings of the form; it accepts up to 50
     * characters.
     */
    public static TextField talkField=new TextField("","",50,TextField.ANY);
    public static Command sendCommand;
    public static Command backCommand;
    public static Command returnCommand;
    private static ChoiceGroup quickChoice;
    /**
     * Entry 0 sends to the table and entry 1 to the hall; updateSendWay and the form's listeners
     * turn the selected index into talkMode.
     */
    public static ChoiceGroup sendWayChoice=new ChoiceGroup("发送方式",Choice.POPUP ,new String[]{"发送到同桌", "发送到大厅"}, null);
    /**
     * Draft text that showTalkForm copies back into talkField each time the form opens.
     */
    public static String saveTalkText = "";
    /**
     * Entry 0 is a single space, so picking it leaves the field blank as far as applyQuickPhrase's
     * trim test is concerned.
     */
    private static String[] quickPhrases={" ", "快点吧，我等到花儿也谢了","大家好，很高兴见到各位","你好，能告诉我你的联系方式么？","你好，能交个朋友么？","再见啦，我会想念大家的","你的牌打得太好啦","下次再玩吧，我要走了"};
    public static byte getTalkMode(){
        return talkMode;
    }

    /**
     * Fills the field with the selected phrase only when it is null, empty or only spaces, so
     * typed text is kept; quickChoice must already exist, so initTalkForm has to have run first.
     */
    public static void applyQuickPhrase(){
           if (talkField.getString()==null||
               talkField.getString().trim().equals(""))
               talkField.setString(
                   quickPhrases[quickChoice.
                   getSelectedIndex()]);
       }

    /**
     * Any index other than 0 maps to the hall mode 1.
     */
    public static void updateSendWay(){
        talkMode= sendWayChoice.getSelectedIndex()==0?
        (byte)0:(byte)1;
    }


    /**
     * The item order set here matters: the field, the phrase choice, the send-way choice and the
     * header string sit at indexes 0 to 3, and addTalkText inserts messages at index 4 just below
     * them. sendCommand and returnCommand are both OK commands at priorities 1 and 2 and
     * backCommand is a BACK command; the listener passed to showTalkForm tells them apart.
     */
    public static void initTalkForm(){
        talkForm = new Form("聊天");
        quickChoice=new ChoiceGroup("快捷发言",Choice.POPUP  ,quickPhrases, null);

        sendCommand=new Command("发送",Command.OK,1);
        returnCommand=new Command("返回",Command.OK,2);
        backCommand=new Command("返回",Command.BACK,2);
        talkForm.addCommand(sendCommand);
        talkForm.addCommand(backCommand);
        talkForm.addCommand(returnCommand);

        System.out.println("line 209 over set talkField");
        talkForm.append(talkField);
        System.out.println("line 211 over append talkField");
        talkForm.append(quickChoice);
        // The hall is the preselected target when the form is first built.
        sendWayChoice.setSelectedIndex(1,true);
        talkForm.append(sendWayChoice);
        talkForm.append("聊天记录:\n");
    }

    /**
     * Shows the chat form on the MIDlet's display, building it first if needed, and passes its
     * commands to parentCl. forceMode 0 lets the user pick the target, 1 locks it to the hall, and
     * any other value keeps whatever item listener the form already had. Any exception is shown in
     * an error Alert instead of the form.
     */
    public static void showTalkForm(MoMoHall parent,String receiver,CommandListener parentCl,byte forceMode){
        try{
            if (talkForm == null) {
                initTalkForm();
            }
            System.out.println("line 220 before set talkField saveTalkText="+HallUi.saveTalkText);
            // Restores the saved draft so text typed before leaving the form reappears.
            talkField.setString(HallUi.saveTalkText);
            System.out.println("line 223 over set talkField saveTalkText="+HallUi.saveTalkText);
            switch (forceMode) {
            case 0:
                talkForm.setItemStateListener(new ItemStateListener(){
                    public void itemStateChanged(Item item){
                        // In this mode picking a phrase always overwrites the field, unlike
                        // applyQuickPhrase, which only fills an empty one.
                        if (item.equals(HallUi.getQuickChoice())){
                            HallUi.talkField.
                                setString(
                                    HallUi.getQuickPhrases()[
                                    HallUi.getQuickChoice()
                                    .
                                    getSelectedIndex()]);
                        }
                        if(item.equals(HallUi.sendWayChoice)){
                                HallUi.talkMode= HallUi.sendWayChoice.getSelectedIndex()==0?(byte)0:(byte)1;
                            }
                    }
                });

                // Preselects the same-table entry each time the form opens in this mode.
                sendWayChoice.setSelectedIndex(0,true);

                break;
            case 1:
                //只允许发送到大厅
                talkForm.setItemStateListener(new ItemStateListener(){
                    public void itemStateChanged(Item item){
                        if (item.equals(HallUi.getQuickChoice())){
                            HallUi.talkField.
                                setString(
                                    HallUi.getQuickPhrases()[
                                    HallUi.getQuickChoice()
                                    .
                                    getSelectedIndex()]);
                        }
                        // Any user change of the target is undone at once: the selection goes back
                        // to the hall and talkMode is set to 1.
                        if(item.equals(HallUi.sendWayChoice)){
                                HallUi.talkMode = 1;
                                HallUi.sendWayChoice.setSelectedIndex(1,true);
                            }
                    }
                });

                // Sets both the mode and the visible selection to the hall before showing, so the
                // two agree from the start.
                talkMode=1;
                sendWayChoice.setSelectedIndex(1,true);

                break;
            default:
                break;
            }

            Display.getDisplay(parent).setCurrent
                (talkForm);
            // The form keeps this listener until a later call replaces it.
            talkForm.setCommandListener(parentCl);
            System.out.println("line 237 over talkForm");

        }catch(Exception ee){
            Alert talkAlert= new Alert("err",ee.toString(),null,AlertType.ERROR);
            Display.getDisplay(parent).setCurrent
                (talkAlert);
        }
    }

    /**
     * 绘制带标题的边框
     * @param g Graphics
     * @param caption String
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     */
    public static void drawCaptionBox(Graphics g,String caption,
                                      int x,int y,int width,int height){
        // A 2-pixel red frame comes from filling the whole box red and then a white rectangle
        // inset by 2 on each side; the caption goes 2 pixels below the top. The clip is first
        // opened to 176x208 so a clip left by earlier drawing cannot cut the box. The caption's x
        // is (128 - capWidth) / 2 whatever x is: a 40-pixel caption starts at 44.
        final int capWidth=font.stringWidth(caption);
        //边框
        g.setClip(0,0,176,208);
        g.setColor(0xFF0000);
        g.fillRect(x,y,
                   width,height);
        //内层背景
        g.setColor(0xFFFFFF);
        g.fillRect(x+2,y+2,
                   width-4,height-4);
        //标题
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(caption,(128-capWidth)/2,y+2,
                     0);

    }

    /**
     * Adds one message to talkHistory and to the form, building the form if needed. src 0 is a
     * table message shown with a "同桌:" prefix, src 1 a hall message given a "大厅:" prefix unless it
     * already has one, src -1 a message shown as it is; other values add nothing. Each message
     * goes to index 4, so the newest appears first under the header.
     */
    public static void addTalkText(String text,byte src){
        if(src==0){
            // The history keeps the text as it was before the prefix is added.
            HallUi.talkHistory.addElement(text);

            text="同桌:"+text;
            if(talkForm==null){
                initTalkForm();
                talkForm.insert(4,new StringItem("",text));
            }else talkForm.insert(4,new StringItem("",text));

        }else if(src==1){
            System.out.println("line 198 add hall talkstring");
            // Hall text is stored in the history as received, with or without its prefix.
            HallUi.talkHistory.addElement(text);
            if(text.startsWith("大厅:")){
                if(talkForm==null){
                    initTalkForm();
                }
                talkForm.insert(4,new StringItem("",text));
            }
            else{
                text="大厅:"+text;
                if(talkForm==null){
                    initTalkForm();
                }
                talkForm.insert(4,new StringItem("",text));
            }

            System.out.println("line 263 over add hall talkstring");
        }else if(src==-1){
            // This history entry carries a fixed marker in front of the text, while the form shows
            // the text alone.
            HallUi.talkHistory.addElement("-qwzzz"+text);
            if(talkForm==null){
                initTalkForm();
            }
            talkForm.insert(4,new StringItem("",text));
        }
        // One element is removed per call, which holds the history at 10 entries since each call
        // adds at most one.
        if(HallUi.talkHistory.size()>10){
            HallUi.talkHistory.removeElementAt(0);
        }
        //限制聊天表单的条目数
        if(talkForm!=null){
            // With 4 fixed items, at most 9 messages stay: once an insert makes 14 items, the last
            // and oldest message at index 13 is deleted.
            if(talkForm.size()>=14){
                talkForm.delete(13);
            }
        }
    }

    /**
     * Cuts /head.png into 16 tiles of 16x16. i/4 picks the column and i%4 the row, so tiles run
     * down each column: i = 6 is at x 16, y 32. If the sheet cannot be read the error is printed
     * and headImages keeps its previous value.
     */
    public static void loadHeadImages(){
        try{
            Image allHeads=Image.createImage("/head.png");
            headImages=new Image[16];
            for(int i=0;i<headImages.length;i++){
                headImages[i]=Image.createImage(allHeads,
                                                   (i/4)*16,
                                                   (i%4)*16,
                                                   16,
                                                   16,
                                                   Sprite.TRANS_NONE);
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Draws a framed dialog at (drawX, drawY) with sprites from dia.png and the text list inside.
     * type 0 and 2 draw different button sprites; type 1 draws two buttons labelled 是 and 否 and
     * gets one extra row of height.
     */
    public static void drawOptionDialog(Graphics g, int drawX, int drawY, int type,
                                      String[] text) {
    if (diaImage == null) {
        try {
            diaImage = Image.createImage(
                "/dia.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // Text area height: one row per line plus a gap, plus a row for type 1, capped at 55. lineGap
    // is shared and drawScrollableList sets it to 0, so later calls use no gap: with a 12-pixel
    // font lineHeight is 14, 3 lines give 42, and type 1 gives 56, capped to 55.
    int length = text.length * (lineHeight + lineGap) + lineGap;
    if (type == 1) {
        length = length + lineHeight + lineGap;
    }
    if (length > 55) {
        length = 55;
    }

    // The outer frame starts 6 pixels above drawY and is length + 36 high; the lighter text strip
    // starts at drawY + 12 and is length high.
    g.setClip(drawX, drawY - 6, 110, length + 36);
    g.setColor(0x5F5CA7);
    g.fillRoundRect(drawX, drawY - 6, 108, length + 36, 20, 17);
    g.setColor(0x7DA7D9);
    g.fillRect(drawX, drawY + 18 - 6, 108, length);
    g.setColor(0x000000);
    g.drawRoundRect(drawX, drawY - 6, 108, length + 36, 20, 17);
    g.setFont(font);

    // drawSprite narrows the clip to each sprite, which is why every case sets the clip again
    // before drawing labels or text.
    drawSprite(g, diaImage, drawX + 7, drawY + 3 - 6, 0, 0, 25, 13, 0);
    switch (type) {
    case 0: //默认
        drawSprite(g, diaImage, drawX + 8, drawY + 18 + length, 61, 1, 12, 12, 0);

        drawSprite(g, diaImage, drawX + 22, drawY + 18 + length, 25, 0, 24, 13, 0);
        g.setColor(0x000000);
        g.setClip(drawX, drawY, 108, 95);

        break;
    case 1: //选择
        drawSprite(g, diaImage, drawX + 8, drawY + 18 + length, 61, 1, 12, 12, 0);
        drawSprite(g, diaImage, drawX + 80, drawY + 18 + length, 49, 1, 12, 12, 0);
        g.setClip(drawX, drawY, 108, 95);
        g.drawString("是", drawX + 65, drawY + 14 + length, 0);
        g.drawString("否", drawX + 20, drawY + 14 + length, 0);

        break;
    case 2:
        drawSprite(g, diaImage, drawX + 80, drawY + 18 + length, 49, 1, 12, 12, 0);

        drawSprite(g, diaImage, drawX + 96, drawY + 18 + length, 73, 0, 25, 13, 0);
        g.setClip(drawX, drawY, 108, 95);
        break;
    default:
        break;
    }
    // Text starts 5 pixels in and 18 + lineGap below drawY in a box length high; the first visible
    // line follows the shared scrollOffset.
    HallUi.drawScrollableList(g, text, drawX + 5, drawY + 18 +
                              lineGap, 138, length,
                              true);

}

    /**
     * Same layout as drawOptionDialog but at a fixed x of 14, with a white text strip and a
     * vertical position chosen by drawType. An unknown drawType prints a message and draws
     * nothing.
     */
    public static void drawDialogPanel(Graphics g, byte drawType, int type,
                                      String[] text) {

    int drawX = 14;
    int drawY = 0;

    if (diaImage == null) {
        try {
            diaImage = Image.createImage(
                "/dia.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    int length = text.length * (lineHeight + lineGap) + lineGap;
    if (type == 1) {
        length = length + lineHeight + lineGap;
    }
    if (length > 55) {
        length = 55;
    }
    // drawType 0 keeps the frame's bottom at y 112 for any length: with length 42, drawY = 40 and
    // the frame spans 34 to 112. drawType 1 centres around y 62, giving 62 - 21 - 10 = 31 for the
    // same length. drawType 2 puts it at the top, so the frame starts at -6.
    if (drawType == 0) {
        drawY = 92 - length - 10;
    } else if (drawType == 1) {
        drawY = 62 - length / 2 - 10;
    } else if (drawType == 2) {
        drawY = 0;
    } else {
        System.out.println("argument drawType error:drawType must >=0&&<=2");
        return;
    }

    g.setClip(drawX, drawY - 6, 108, length + 36);
    g.setColor(0x6369B8);
    g.fillRoundRect(drawX, drawY - 6, 108, length + 36, 20, 17);
    g.setColor(0xFFFFFF);
    g.fillRect(drawX, drawY + 18 - 6, 108, length);
    g.setColor(0x000000);
    g.drawRoundRect(drawX, drawY - 6, 108, length + 36, 20, 17);
    g.setFont(font);

    drawSprite(g, diaImage, drawX + 7, drawY + 3 - 6, 0, 0, 25, 13, 0);
    switch (type) {
    case 0: //默认
        drawSprite(g, diaImage, drawX + 22, drawY + 13 + length + 3, 61, 1, 12, 12, 0);

        drawSprite(g, diaImage, drawX + 8, drawY + 13 + length + 3, 25, 0, 24, 13, 0);
        g.setColor(0x000000);
        g.setClip(drawX, drawY, 108, 71);

        break;
    case 1: //选择
        drawSprite(g, diaImage, drawX + 8, drawY + 13 + length + 3, 61, 1, 12, 12, 0);
        drawSprite(g, diaImage, drawX + 80, drawY + 13 + length + 3, 49, 1, 12, 12, 0);
        g.setClip(drawX, drawY, 108, 101);
        g.drawString("是", drawX + 66, drawY + 14 + length, 0);
        g.drawString("否", drawX + 20, drawY + 14 + length, 0);

        break;
    case 2:
        drawSprite(g, diaImage, drawX + 116, drawY + 13 + length + 3, 49, 1, 12, 12, 0);

        drawSprite(g, diaImage, drawX + 100, drawY + 13 + length + 3, 49, 73, 0, 25, 13);
        g.setClip(drawX, drawY, 108, 71);
        break;
    default:
        break;
    }
    HallUi.drawScrollableList(g, text, drawX + 5, drawY + 18 +
                              lineGap, 138, length,
                              true);

}

    /**
     * Draws the imageWidth x imageHeight region at (imageX, imageY) of i at (drawX, drawY). Type 0
     * clips to the target rectangle and draws the whole image shifted so the region lands there;
     * type 1 uses drawRegion with a horizontal mirror; other types draw nothing. The clip stays
     * set to the target rectangle, so callers must reset it before drawing anything else.
     */
    public static void drawSprite(Graphics g, Image i, int drawX, int drawY,
                              int imageX, int imageY, int imageWidth,
                              int imageHeight,
                              int type) {
    g.setClip(drawX, drawY, imageWidth, imageHeight);
    switch (type) {

    case 0: //直接绘制
        g.drawImage(i, drawX - imageX, drawY - imageY,
                    0);
        break;
    case 1: //镜像绘制
        g.drawRegion(i, imageX, imageY, imageWidth, imageHeight,
                     Sprite.TRANS_MIRROR, drawX, drawY,
                     0);
        break;
    default:
        break;
    }
}

    /**
     * Each digit goes through drawSprite, digitWidth to the right of the previous one, so the clip
     * is left on the last digit.
     */
    public static void drawNumber(Graphics g, int number, int drawX,
                              int drawY, Image image, int imageX,
                              int imageY, int digitWidth,
                              int digitHeight) {
    // number must be non-negative, since a '-' makes parseInt throw. Digit d is cut from x = imageX
    // + d*digitWidth in a strip of glyphs digitWidth wide. Example: 305 with digitWidth = 8 uses
    // source x imageX+24, imageX, imageX+40.
    String s = Integer.toString(number);
    for (int n = 0; n < s.length(); n++) {
        drawSprite(g, image, drawX + n * digitWidth, drawY,
                   imageX +
                   Integer.parseInt(s.
                                    substring(n, n + 1)) *
                   digitWidth,
                   imageY, digitWidth, digitHeight, 0);
    }
}

      /**
       * Index of the first line drawScrollableList shows; wrapText resets it, and
       * drawScrollableList clamps it only when the list overflows.
       */
      private static int scrollOffset;
      /**
       * Shared by the dialog sizing and drawScrollableList; it starts at 4 and drawScrollableList
       * sets it to 0 on every call.
       */
      private static byte lineGap=4;

      /**
       * Wraps each input string on its own to maxWidth pixels of the shared font and returns all
       * pieces in order as one array. It also resets scrollOffset, so newly wrapped text is shown
       * from its first line.
       */
      public static String[] wrapText(int maxWidth,String[] lines){

            scrollOffset=0;
            int i=0;
            int j=0;

            Vector vBuffer=new Vector(10,5);
            int lineStart=0;

            for (i=0;i<lines.length;i++){

                lineStart=0;

                // j == length is tested first, so substring(lineStart, j+1) never runs past the end. If
                // five chars fit, "abcdefgh" gives "abcde" and "fgh". An empty string yields no
                // line. A char wider than maxWidth is never split off, so the rest of that string
                // becomes one line.
                for(j=1;j<=lines[i].length();j++){
                    //行末或再加一个字符就超出宽度时断行
                    if(j==lines[i].length()||font.stringWidth(lines[i].substring(lineStart,j))<=maxWidth&&font.stringWidth(lines[i].substring(lineStart,j+1))>maxWidth){

                          vBuffer.addElement(lines[i].substring(lineStart,j));
                          lineStart=j;
                      }
                }
            }
            vBuffer.trimToSize();
            lines=new String[vBuffer.size()];
            for(i=0;i<lines.length;i++)
              lines[i]=(String)vBuffer.elementAt(i);

            return lines;
      }

      /**
       * Both return the old value, as post-decrement and post-increment do; no bounds are applied
       * here, and drawScrollableList clamps the offset when it next draws an overflowing list.
       */
      public static int decrementScroll(){
        return scrollOffset--;
      }

      public static int incrementScroll(){
        return scrollOffset++;
      }

    public static void drawScrollableList(Graphics g,String[] lines,int x,int y, int width, int height, boolean canScroll) {
        int i = 0;

        // lineGap ends up 0, which also changes the height drawOptionDialog and drawDialogPanel
        // compute on later calls.
        lineGap=2;
        lineGap=0;
        g.setFont(HallUi.font);
        int h = g.getFont().getHeight();
        g.setClip(x, y,
                  width, height);

        // Number of whole rows that fit: height 55 with h = 12 gives 4.
        byte rows = (byte) (height / (h + lineGap)); //可显示的行数
        byte lineCount = (byte) lines.length;

        // scrollOffset is clamped to 0..lineCount-rows and used only when the lines overflow the
        // rows; otherwise every line is drawn from the first.
        if (lineCount > rows) {
            if (scrollOffset > lineCount - rows) {
                scrollOffset = (byte) (lineCount - rows);
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }

            for (i = 0; i < rows; i++) {

                // Each line gets its own clip, so a glyph cannot spill into the neighbouring rows.
                g.setClip(x, y + i * (h + lineGap),
                          width, h + lineGap + lineGap);
                g.drawString(lines[i + scrollOffset],
                             x, y + i * (h + lineGap),
                             Graphics.TOP | Graphics.LEFT);
            }

            if (canScroll) {
                // The scroll bar sits 2 pixels right of the text box, and the clip is widened to
                // 128x116 so the bar is not cut off.
                final int offset=width+2;

                g.setColor(0xFD9A03);
                g.setClip(0,0,128,116);
                // The thumb travels height - 7 - h*2/3 pixels in proportion to scrollOffset /
                // (lineCount - rows). With h = 12, height 55, 10 lines and offset 3 it sits at y - 3
                // + 40*3/6 = y + 17. Inside this branch lineCount > rows, so the divisor is never
                // zero.
                g.fillRect(x + offset, y - 3 + (height - 7 - (h*2/3)) * scrollOffset /
                           (lineCount - rows), 3,
                           (h*2/3-5));
                g.setColor(0xffffff);
                g.drawRoundRect(x + offset -1, y - 3 + (height - 7 - (h*2/3)) * scrollOffset /
                           (lineCount - rows), 3, (h*2/3-5),2,2);
            }

        g.setColor(0x000000);
        } //end if (lineCount>rows) {
        else {

            // When every line fits, scrollOffset is ignored and drawing starts from the first
            // line.
            for (i = 0; i < lineCount; i++) {
                g.setClip(x, y + i * (h + lineGap),
                          width, h + lineGap);
                g.drawString(lines[i], x, y + i * (h + lineGap),
                             Graphics.TOP | Graphics.LEFT);
            }
        } //end else(lineCount>rows)
      }

    /**
     * 将字节数组解析为Hashtable对象
     * @param src byte[]
     * @return Hashtable
     * @throws IOException
     */
    public static Hashtable decodeTable(byte[] src) throws IOException {
        return HallUi.readTable(new ByteArrayInputStream(src));
    }
    /**
     * 从输入流中解析Hashtable对象
     * @param input InputStream
     * @return Hashtable
     * @throws IOException
     */
    public static Hashtable readTable(InputStream input) throws IOException {
        // Reads one message: an int giving the byte length of the field block, the command string
        // stored under "cmd", then that block. The block is a run of fields, each a UTF name, a
        // type byte and a value. A nested table, type 11, is a complete message of its own and is
        // read recursively from inside the block.
        final DataInputStream dis = new DataInputStream(input);
        final Hashtable table = new Hashtable();
        int dataLen = 0;
        String cmd = "";
        //先读内容长度，再读命令号cmd
        dataLen = dis.readInt();
        System.out.println(dataLen);
        cmd = dis.readUTF();
        table.put("cmd", cmd);
        System.out.println(cmd);
        // If the stream ends early, readBytes returns fewer than dataLen bytes and the fields are
        // parsed from what arrived.
        byte[] data = HallUi.readBytes(dis, dataLen); //新建消息内容数组
        final ByteArrayInputStream bis = new ByteArrayInputStream(data);
        final DataInputStream ddis = new DataInputStream(bis);
        int length = 0;
        String name = null;
        boolean bool = true;
        byte[] bytes = null;
        //每个字段为：字段名、类型、值，读到流末尾为止
        try {
            // The loop ends only through EOFException, so the block must end right after its last
            // field; an end inside a field also stops here and that field is not added.
            for (; ; ) {
                name = ddis.readUTF();
                switch (ddis.readByte()) {
                    /*boolean*/
                    case 2:
                        bool = ddis.readBoolean();
                        table.put(name, new Boolean(bool));
                        break;
                    /*byte*/
                    case 8:
                        table.put(name, new Byte(ddis.readByte()));
                        break;
                    /*short*/
                    case 9:
                        table.put(name, new Short(ddis.readShort()));
                        break;
                    /*int*/
                    case 0:
                        table.put(name, new Integer(ddis.readInt()));
                        break;
                    /*long*/
                    case 1:
                        table.put(name, new Long(ddis.readLong()));
                        break;
                    /*varInt*/
                    case 10:
                        table.put(name, new Integer(HallUi.readVarInt(ddis)));
                        break;
                    /*字符串String*/
                    case 4:
                        table.put(name, ddis.readUTF());
                        break;
                    /*Hashtable*/
                    case 11:
                        table.put(name, HallUi.readTable(ddis));
                        break;
                    /*Player*/
                    case 16:
                        // A length-prefixed WAV clip becomes a Player that starts playing at once;
                        // if creating or preparing it fails, the error is printed and no entry is
                        // made for this name.
                        length = ddis.readInt();
                        bytes = HallUi.readBytes(ddis, length);
                        try {
                            Player player = Manager.createPlayer(new ByteArrayInputStream(bytes),
                                "audio/wav");
                            player.realize();
                            player.prefetch();
                            player.start();
                            table.put(name, player);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } catch (MediaException mex) {
                            mex.printStackTrace();
                        }
                        break;
                    /*Image*/
                    case 6:
                        length = ddis.readInt();
                        bytes = HallUi.readBytes(ddis, length);
                        // Only EOFException is caught around the loop, so an exception from
                        // decoding the image leaves this method.
                        table.put(name, Image.createImage(bytes, 0, bytes.length));
                        break;
                    /*无值*/
                    case 7:
                        // Type 7 carries no value and adds nothing to the table.
                        break;
                    /*byte[]*/
                    default:
                        length = ddis.readInt();
                        bytes = HallUi.readBytes(ddis, length);
                        table.put(name, bytes);
                        break;

                }
            }
        } catch (EOFException ee) {
            return table;
        }
    }

    /**
     * 按给定长度从输入流读取字节，读到流末尾时返回已读内容
     * @param in DataInputStream
     * @param len int
     * @return byte[]
     * @throws IOException
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        // Negative lengths are rejected before any allocation, and the buffers start at no more
        // than 4096 bytes, so a large length reserves no memory up front. A stream that ends early
        // yields only the bytes read so far.
        if (len < 0) {
            throw new IOException("invalid length: " + len);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
        final byte[] buf = new byte[Math.min(len, 4096)];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * 将Hashtable对象编码成字节数组
     * @param table Hashtable
     * @return byte[]
     * @throws IOException
     */
    public static byte[] encodeTable(Hashtable table) throws IOException {
        // Produces the bytes decodeTable accepts; a table without a "cmd" key yields an empty
        // array.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        writeTable(baos, table);
        return baos.toByteArray();
    }
    /**
     * 将Hashtable对象写到输出流中
     * @param output OutputStream
     * @param table Hashtable
     * @throws IOException
     */
    public static void writeTable(OutputStream output, Hashtable table) throws IOException {
        // Without "cmd" nothing at all is written, not even the length.
        if (!table.containsKey("cmd")) {
            return;
        }
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        final DataOutputStream cdos = new DataOutputStream(content);

        /** 将每个字段分别编码后写到内容数组中 */
        for (Enumeration en = table.keys(); en.hasMoreElements(); ) {
            final String tempKey = (String) en.nextElement();
            if (tempKey.equals("cmd")) {
                continue;
            }
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            final int typeLen = tempKey.toString().length(); //字段名(tag)长度
            // Keys must have at least one character; an empty key makes charAt throw.
            final char tag = tempKey.charAt(typeLen - 1); //获取字段类型
            final String tempKey2 = tempKey.substring(0, typeLen - 1); //去掉类型标识

            switch (tag) //根据类型进行解析
            {
                /*boolean*/
                case 2:
                    boolean bool = ( (Boolean) table.get(tempKey)).booleanValue();
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeBoolean(bool);
                    break;
                /*byte*/
                case 8:
                    byte bt = ( (Byte) table.get(tempKey)).byteValue();
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeByte(bt);
                    break;
                /*short*/
                case 9:
                    short ss = ( (Short) table.get(tempKey)).shortValue();
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeShort(ss);
                    break;
                /*int*/
                case 0:
                    int ii = ( (Integer) table.get(tempKey)).intValue();
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeInt(ii);
                    break;
                /*varInt*/
                case 10:
                    int vi = ( (Integer) table.get(tempKey)).intValue();
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    HallUi.writeVarInt(vi, dos);
                    break;
                /*long*/
                case 1:
                    long ll = ( (Long) table.get(tempKey)).longValue();
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeLong(ll);
                    break;
                /*字符串String*/
                case 4:
                    String s = (String) table.get(tempKey);
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeUTF(s);
                    break;
                /*Hashtable*/
                case 11:
                    Hashtable table2 = (Hashtable) table.get(tempKey);
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    // The nested table is written as a complete message, so it needs its own "cmd"
                    // entry, or nothing follows the tag.
                    HallUi.writeTable(dos, table2);
                    break;
                /*byteArray*/
                default:
                    byte[] bytes = (byte[]) table.get(tempKey);
                    dos.writeUTF(tempKey2);
                    dos.writeByte(tag);
                    dos.writeInt(bytes.length);
                    dos.write(bytes);
                    break;
            }
            // Fields are collected first so the block's total length can be written ahead of them.
            cdos.write(baos.toByteArray());
        }
        /** 将内容数组加入到输出流中，需要先写入长度和命令号再写内容 */
        final DataOutputStream dos = new DataOutputStream(output);

        // Header order is the block length, then the command as UTF, then the block, which is the
        // order readTable reads.
        dos.writeInt(content.toByteArray().length);
        dos.writeUTF( (String) table.get("cmd"));
        dos.write(content.toByteArray());
    }

    /**
     * 将int类型按变长格式写到输出流
     * @param value int
     * @param output OutputStream
     */
    public static void writeVarInt(int value, OutputStream output) {
        // Splits value into 7-bit groups, most significant first; every byte except the last has 0x80
        // set. Example: 300 becomes 0x82, 0x2C, that is 2 and 44, and 2*128+44 = 300.
        int rest = value;

        // rest >>>= 7 shifts without sign, so a negative value ends after five groups; packed is a
        // long so those five bytes fit.
        long packed = rest & 0x7f;
        while ( (rest >>>= 7) != 0) {
            packed = packed << 8 | ( (rest & 0x7f) | 0x80);
        }

        // packed holds the packed bytes with the next one to send in its low 8 bits. write() sends
        // only those 8 bits, and the next byte is then shifted down.
        try {
            while (true) {
                output.write((int) packed);
                // The group packed first, the low 7 bits, has no 0x80 flag, so it is the last byte
                // sent and ends the loop.
                if ( (packed & 0x80) != 0) {
                    packed = packed >> 8;
                } else {
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 从输入流中读取变长格式的int数据
     * @param input InputStream
     * @return int
     */
    public static int readVarInt(InputStream input) {
        // Reverses writeVarInt: 0x82, 0x2C gives (2 << 7) + 44 = 300. A first byte below 0x80 is
        // the value itself. On an exception or at the end of the stream the value accumulated so far
        // is returned.
        int count = 0;
        int next = 0;

        try {
            // If the stream is already at its end, read() gives -1, which is below 0x80 and is
            // returned as the value.
            next = input.read();
            if (next >= 0x80) {
                count = next & 0x7f;

                do {
                    count = (count << 7) + ( ( (next = input.read()) & 0x7f));
                } while (next >= 0x80);
            } else {
                count = next;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

       /**
        * Returns the shared objects themselves, so changes made through them show on the form.
        */
       public static ChoiceGroup getQuickChoice() {
           return quickChoice;
       }

       public static String[] getQuickPhrases() {
           return quickPhrases;
       }

    /**
     * Reads a resource laid out as a one-byte count and then, per image, an int length and that
     * many bytes, opened through the class loader of MoMoHall. Only positions listed in index are
     * decoded, and index must be ascending since it is walked alongside i; other slots stay null.
     * Example: index {0, 2} with a count of 4 fills slots 0 and 2. Any exception is printed and
     * the array built so far, or null, is returned.
     */
    public static Image[] loadImages(String fileName,int[] index) {
      Image[] images=null;
      DataInputStream dis=null;
      System.out.println("load image"+fileName);
      try{
        dis=new DataInputStream(Class.forName("com.selbevex.kjava.netplatform.hall.MoMoHall").getResourceAsStream(fileName));
        byte length=dis.readByte();
        System.out.println(length);
        images=new Image[length];
        int k=0;
        byte[] bt=null;
        //只加载index中列出的图片，其余跳过
        for(int i=0;i<length;i++){
          // Reading stops once every requested position is loaded; later images are not read.
          if(k>=index.length) break;
          System.out.println(i+","+index[k]);
          if(i!=index[k]){
            // An unwanted image is passed over by its length.
            dis.skip(dis.readInt());
          }else{
            int len=dis.readInt();
            System.out.println(len);
            bt=new byte[len];
            dis.readFully(bt);
            System.out.println("img id:"+k+","+images.length);
            images[i]=Image.createImage(bt,0,bt.length);
            k++;
            }
        }
        dis.close();
      }catch(Exception ex){
        ex.printStackTrace();
      }
      System.gc();
      return images;
    }
  /**
   * Sets the clip to the rectangle and draws in color: type 0 fills it, type 1 outlines it, using
   * length-1 and height-1 so the outline stays inside the clip, and type 2 draws one line,
   * horizontal when height is 1 and vertical when length is 1, and nothing otherwise.
   */
  public static void drawRectStyle(Graphics g,int x,int y,int length,int height,int color,int type)
  {//type 0 填充 1描边 2绘边线
      switch(type)
      {
        case 0://填充
        {
            g.setClip(x,y,length,height);
            g.setColor(color);
            g.fillRect(x,y,length,height);
            break;
        }
        case 1://描边
        {
            g.setClip(x,y,length,height);
            g.setColor(color);
            g.drawRect(x,y,length-1,height-1);
            break;
        }
        case 2://绘边线
        {
            g.setClip(x,y,length,height);
            g.setColor(color);
            if(height==1)
                g.drawLine(x,y,x+length,y);
            if(length==1)
               g.drawLine(x,y,x,y+height);
            break;
        }
	  }
  }
}
