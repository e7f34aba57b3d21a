package com.selbevex.kjava.netplatform.hall;

import javax.microedition.midlet.MIDlet;

public class MoMoHall extends MIDlet implements javax.microedition.lcdui.CommandListener, unnamed.GameListener, javax.microedition.lcdui.ItemStateListener {
   private unnamed.GameSession netClient;
   private java.util.Hashtable messageCache;
   private java.util.Hashtable channelData;
   private java.lang.String hallChannelName="ddz_hall";
   private static boolean firstStart=true;
   private unnamed.DdzGameScreen gameTable;
   private boolean inGame=false;
   private java.lang.String sessionKey;
   private java.lang.String serverId;
   private int serviceId=0;
   private java.lang.String serviceData="0";
   private int soundIndex=0;
   private int autoSeat=0;
   private int guideSetting=0;
   private java.lang.String userId="";
   private java.lang.String userName="";
   private boolean nickChanged=false;
   private java.lang.String password;
   private int headId;
   private int sex=0;
   private java.lang.String realName="";
   private java.lang.String mobileNo="";
   private java.lang.String recommender="";
   private java.lang.String address="";
   private java.lang.String postCode="";
   private byte infoStatus=0;
   private java.lang.String infoMessage="";
   private static unnamed.DoudizhuCanvas gameView;
   private java.lang.String clientVersion="1.2.1";
   private int svcCode=33624065;
   private java.lang.String netType="socket";
   private java.lang.String telType="s60";
   private int securityErrCount;
   private int ioErrCount;
   private java.lang.String pendingName="";
   private boolean needPassword=false;
   private boolean needUserName=false;
   private int bytesReceived;
   private javax.microedition.lcdui.Form currentForm;
   private javax.microedition.lcdui.Command saveCmd;
   private javax.microedition.lcdui.Command startCmd;
   private javax.microedition.lcdui.Command switchUserCmd;
   private javax.microedition.lcdui.Command backCmd;
   private javax.microedition.lcdui.ChoiceGroup soundGroup;
   private javax.microedition.lcdui.ChoiceGroup autoMatchGroup;
   private javax.microedition.lcdui.ChoiceGroup tutorialGroup;
   private javax.microedition.lcdui.TextField userNameField;
   private javax.microedition.lcdui.TextField passwordField;
   private java.lang.String gameSettingTitle="游戏设置";
   private java.lang.String switchUserTitle="切换用户";
   private final static java.lang.String onOffOptions[]={"开","关"};
   private final static java.lang.String sexOptions[]={"保密","男","女"};
   private javax.microedition.lcdui.ChoiceGroup sexGroup;
   private javax.microedition.lcdui.ImageItem headImage;
   private javax.microedition.lcdui.ChoiceGroup headGroup;
   private javax.microedition.lcdui.TextField mobileField;
   private javax.microedition.lcdui.TextField recommendField;
   private javax.microedition.lcdui.TextField addressField;
   private javax.microedition.lcdui.TextField postField;
   private javax.microedition.lcdui.TextField accountField;
   private javax.microedition.lcdui.TextField nickField;
   private javax.microedition.lcdui.TextField passwordEditField;
   private javax.microedition.lcdui.TextField confirmPasswordField;
   private javax.microedition.lcdui.TextField realNameField;
   private java.lang.String personalTitle="个人设置";
   private boolean confirmMismatch=false;
   private boolean emptyPasswordErr=false;
   private boolean emptyNameErr=false;
   private java.lang.String regUrl="http://reg.game.example/md/";
   
   public MoMoHall(){
      System.out.println("constructor MoMoHall telType="+telType);
      System.out.println("vendor Nokia/7610");
      gameView=new unnamed.DoudizhuCanvas(this);
      unnamed.RecordStoreUtil.initStore(15);
      soundIndex=unnamed.RecordStoreUtil.readInt(2);
      autoSeat=unnamed.RecordStoreUtil.readInt(3);
      guideSetting=unnamed.RecordStoreUtil.readInt(5);
      if (guideSetting==0){
         gameView.setAutoMatchEnabled(true);
      } else{
         gameView.setAutoMatchEnabled(false);
      }
      userName=unnamed.RecordStoreUtil.readString(0);
      password=unnamed.RecordStoreUtil.readString(1);
      userId=unnamed.RecordStoreUtil.readString(13);
      messageCache=new java.util.Hashtable();
      channelData=new java.util.Hashtable();
   }
   public void startApp() throws javax.microedition.midlet.MIDletStateChangeException {
      if (firstStart){
         javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
         gameView.startThread();
         firstStart=false;
      }
   }
   public void pauseApp()  {
   }
   public void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
      notifyDestroyed();
   }
   public javax.microedition.lcdui.Display getDisplay() {
      return javax.microedition.lcdui.Display.getDisplay(this);
   }
   public void saveSettings()  {
      soundIndex=soundGroup.getSelectedIndex();
      autoSeat=autoMatchGroup.getSelectedIndex();
      guideSetting=tutorialGroup.getSelectedIndex();
      if (guideSetting==0){
         gameView.setAutoMatchEnabled(true);
      } else{
         gameView.setAutoMatchEnabled(false);
      }
      unnamed.RecordStoreUtil.writeInt(2,soundIndex);
      unnamed.RecordStoreUtil.writeInt(3,autoSeat);
      unnamed.RecordStoreUtil.writeInt(5,guideSetting);
   }
   public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
      if (displayable == currentForm){
         if (currentForm.getTitle().equals(personalTitle)){
            if (confirmMismatch==true){
               confirmMismatch=false;
            }
            if (emptyPasswordErr==true){
               emptyPasswordErr=false;
            }
            if (emptyNameErr==true){
               emptyNameErr=false;
            }
            if (command.equals(saveCmd)){
               java.lang.String newNick=nickField.getString();
               java.lang.String newPassword=passwordEditField.getString();
               java.lang.String confirmPassword=confirmPasswordField.getString();
               byte newSex=(byte)sexGroup.getSelectedIndex();
               java.lang.String realName=realNameField.getString();
               java.lang.String mobileNo=mobileField.getString();
               java.lang.String recommender=recommendField.getString();
               java.lang.String address=addressField.getString();
               java.lang.String postNo=postField.getString();
               int chooseHeadId=headGroup.getSelectedIndex();
               boolean infoChanged=false;
               java.util.Hashtable info=new java.util.Hashtable();
               info.put("cmd","myInfo");
               info.put("subCmd\u0004","update");
               if (newNick!=null&&!newNick.equals(userName)){
                  info.put("usr\u0004",newNick);
                  infoChanged=true;
               }
               if (newPassword!=null&&!newPassword.equals(password)){
                  info.put("pwd\u0004",newPassword);
                  infoChanged=true;
               }
               if (newSex!=sex){
                  info.put("sex\b",new Byte(newSex));
                  infoChanged=true;
               }
               if (realName!=null&&!realName.equals(this.realName)){
                  info.put("name\u0004",realName);
                  infoChanged=true;
               }
               if (mobileNo!=null&&!mobileNo.equals(this.mobileNo)){
                  info.put("mobNo\u0004",mobileNo);
                  infoChanged=true;
               }
               if (recommender!=null&&!recommender.equals(this.recommender)){
                  info.put("recom\u0004",recommender);
                  infoChanged=true;
               }
               if (address!=null&&!address.equals(this.address)){
                  info.put("adres\u0004",address);
                  infoChanged=true;
               }
               if (postNo!=null&&!postNo.equals(this.postCode)){
                  info.put("pc\u0004",postNo);
                  infoChanged=true;
               }
               if (chooseHeadId!=this.headId){
                  info.put("head\b",new Byte((byte)chooseHeadId));
                  infoChanged=true;
               }
               if (infoChanged==true){
                  if (newNick.equals("")){
                     emptyNameErr=true;
                     showMyInfo();
                     return;
                  }
                  if (!newPassword.equals(confirmPassword)){
                     pendingName=newNick;
                     confirmMismatch=true;
                     showMyInfo();
                     return;
                  }
                  if (newPassword.equals("")){
                     pendingName=newNick;
                     emptyPasswordErr=true;
                     showMyInfo();
                     return;
                  }
                  pendingName="";
                  javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
                  gameView.showNetworkStatus();
                  sendRequest(info);
               } else{
                  javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
               }
            }
            if (command.equals(backCmd)){
               javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
            }
         }
         if (currentForm.getTitle().equals(gameSettingTitle)){
            if (command.equals(startCmd)){
               saveSettings();
               javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
               gameView.startLogin();
            } else{
               if (command.equals(switchUserCmd)){
                  saveSettings();
                  showChangeUserForm();
               } else{
                  if (command.equals(backCmd)){
                     saveSettings();
                     javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
                  }
               }
            }
         }
         if (currentForm.getTitle().equals(switchUserTitle)){
            System.out.println("line 321 entry changeUsr form");
            if (command.equals(saveCmd)){
               if (userNameField.getString()==null||userNameField.getString().equals("")){
                  if (passwordField.getString()!=null&&!passwordField.getString().equals("")){
                     password=passwordField.getString();
                     unnamed.RecordStoreUtil.writeString(1,password);
                     needUserName=true;
                     showChangeUserForm();
                     return;
                  }
               } else{
                  userName=userNameField.getString();
                  unnamed.RecordStoreUtil.writeString(0,userName);
                  if (passwordField.getString()==null||passwordField.getString().equals("")){
                     needPassword=true;
                     showChangeUserForm();
                     return;
                  }
                  password=passwordField.getString();
                  unnamed.RecordStoreUtil.writeString(1,password);
                  clearInfoFields();
               }
               if (userNameField.getString()==null||userNameField.getString().equals("")){
                  if (passwordField.getString()==null||passwordField.getString().equals("")){
                     userName=userNameField.getString();
                     unnamed.RecordStoreUtil.writeString(0,userName);
                     password=passwordField.getString();
                     unnamed.RecordStoreUtil.writeString(1,password);
                     clearInfoFields();
                  }
               }
            } else{
               if (command.equals(startCmd)){
                  if (userNameField.getString()==null||userNameField.getString().equals("")){
                     if (passwordField.getString()!=null&&!passwordField.getString().equals("")){
                        password=passwordField.getString();
                        unnamed.RecordStoreUtil.writeString(1,password);
                        needUserName=true;
                        showChangeUserForm();
                        return;
                     }
                  } else{
                     userName=userNameField.getString();
                     unnamed.RecordStoreUtil.writeString(0,userName);
                     if (passwordField.getString()==null||passwordField.getString().equals("")){
                        needPassword=true;
                        showChangeUserForm();
                        return;
                     }
                     password=passwordField.getString();
                     unnamed.RecordStoreUtil.writeString(1,password);
                     clearInfoFields();
                  }
                  if (userNameField.getString()==null||userNameField.getString().equals("")){
                     if (passwordField.getString()==null||passwordField.getString().equals("")){
                        userName=userNameField.getString();
                        unnamed.RecordStoreUtil.writeString(0,userName);
                        password=passwordField.getString();
                        unnamed.RecordStoreUtil.writeString(1,password);
                        clearInfoFields();
                     }
                  }
                  System.out.println("line 342 changeUsr cmdStart before startLogin");
                  gameView.startLogin();
                  javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
               } else{
                  if (command.equals(backCmd)){
                     System.out.println("line 347 changeUsr cmdBack");
                     showGameSetting();
                     System.out.println("line 349 over showGameSetting");
                  }
               }
            }
         }
      }
   }
   public void sendSeatQuit()  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","seat");
      h.put("subCmd\u0004","quit");
      sendRequest(h);
   }
   public void showChangeUserForm()  {
      currentForm=null;
      currentForm=new javax.microedition.lcdui.Form(switchUserTitle);
      saveCmd=new javax.microedition.lcdui.Command("保存",javax.microedition.lcdui.Command.OK,0);
      startCmd=new javax.microedition.lcdui.Command("开始游戏",javax.microedition.lcdui.Command.OK,0);
      backCmd=new javax.microedition.lcdui.Command("返回",javax.microedition.lcdui.Command.BACK,1);
      currentForm.addCommand(saveCmd);
      currentForm.addCommand(startCmd);
      currentForm.addCommand(backCmd);
      userName=userName==null?"":userName;
      userNameField=new javax.microedition.lcdui.TextField("登陆名",userName,8,javax.microedition.lcdui.TextField.ANY);
      passwordField=new javax.microedition.lcdui.TextField("密码",password==null?"":password,10,javax.microedition.lcdui.TextField.ANY);
      currentForm.append("如用户将帐号和密码全部清空保存，则自动注册新帐号。\n");
      if (needUserName==true){
         currentForm.append("请输入用户名\n");
      }
      currentForm.append(userNameField);
      if (needPassword==true){
         currentForm.append("请输入一个密码\n");
      }
      currentForm.append(passwordField);
      currentForm.append("如果你已经拥有自己的MOMO帐号，可以在此处设置，想注册新帐号可以登陆MOMO官方网站：www.game.example \n");
      currentForm.setCommandListener(this);
      needPassword=false;
      needUserName=false;
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(currentForm);
   }
   private void resetSession()  {
      netClient.disconnect();
      messageCache.clear();
      channelData=new java.util.Hashtable();
   }
   public void exitApp()  {
      getDisplay().setCurrent(null);
      try {
         destroyApp(true);
      } catch (javax.microedition.midlet.MIDletStateChangeException ex) {
         ex.printStackTrace();
      }
      notifyDestroyed();
   }
   public void sendChannelMessage(java.lang.String s,java.lang.String who)   {
      java.io.ByteArrayOutputStream byteout=new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream dataout=new java.io.DataOutputStream(byteout);
      try {
         dataout.writeUTF(s);
      } catch (java.io.IOException ex) {
         ex.printStackTrace();
      }
      unnamed.Packet p=unnamed.Packet.wrapArray(byteout.toByteArray());
      netClient.sendBroadcast((byte [])channelData.get(who),p);
   }
   public void sendRequest(java.util.Hashtable h)   {
      System.out.println("send:"+h.get("cmd"));
      try{
         unnamed.Packet p=unnamed.Packet.wrapArray(unnamed.ChatHallUi.encodeHashtable(h));
         netClient.sendServerMessage(p);
      }catch(java.lang.Exception e){
         e.printStackTrace();
      }
   }
   public void connectServer(java.lang.String url)  {
      netClient=new unnamed.GameSession("ddz","com.sun.gi.comm.users.client.impl.JMESocketTransporter",url);
      netClient.setListener(this);
      gameView.showNetworkStatus();
      netClient.connect();
   }
   public void validationDataRequest(java.lang.String account[])  {
      System.out.println("======validationDataRequest=====");
      System.out.println(account[0]);
      System.out.println("******");
      userId=account[0];
      userName=account[0];
      password=account[1];
      unnamed.RecordStoreUtil.writeString(13,userId);
      unnamed.RecordStoreUtil.writeString(0,userName);
      unnamed.RecordStoreUtil.writeString(1,password);
   }
   public void loginAccepted(byte[] payload)  {
      System.out.println("======loginAccepted=====");
      gameView.setConnStep(2);
      netClient.sendNotice(hallChannelName);
      sendLogin();
      requireUserId();
   }
   public void loginRejected(java.lang.String reason)  {
      System.out.println("======loginRejected=====");
      resetSession();
      java.lang.String[] lines=unnamed.ChatHallUi.wrapText(138,new java.lang.String[]{reason});
      gameView.showMessageDialog(lines,0);
   }
   public void userLoggedIn(byte[] userId)  {
      System.out.println("======userLoggedIn=====");
   }
   public void userLoggedOut(byte[] userId)  {
   }
   public void joinedChannel(java.lang.String channelName,byte[] channelId)  {
      System.out.println("======joinedChannel====="+channelName);
      System.out.println("line 416 **********************"+"channelId=");
            for (int i=0;i<channelId.length;i++){
               System.out.print(" "+channelId[i]);
            }
            System.out.println("");
      if(channelName.startsWith("GameChannel")){
         channelData.put("desk",channelId);
      }else if(channelName.startsWith(hallChannelName)){
         channelData.put(hallChannelName,channelId);
      }
   }
   public void leftChannel(byte[] channelId)  {
   }
   public void userJoinedChannel(byte[] senderId,byte[] payload)  {
   }
   public void userLeftChannel(byte[] senderId,byte[] payload)  {
   }
   public void dataArrived(byte[] channelId,byte[] senderId,unnamed.Packet p)  {
      java.io.DataInputStream dataIn;
      System.out.println("line 441 **************** "+"channelId=");
      for (int i=0;i<channelId.length;i++){
         System.out.print(" "+channelId[i]);
      }
      System.out.println("");
      System.out.println("line 442 **************** "+"senderId=");
      for (int i=0;i<senderId.length;i++){
         System.out.print(" "+senderId[i]);
      }
      System.out.println(" line 458");
      if (serverId.equals(new java.lang.String(senderId))){
         try {
            byte[] pbuff=new byte[p.remaining()];
            p.readBytes(pbuff);
            bytesReceived+=pbuff.length;
            java.util.Hashtable recv=unnamed.ChatHallUi.readHashtable(pbuff);
            this.handleMessage(recv);
         } catch (java.lang.Exception ex) {
            ex.printStackTrace();
         }
      }else{
         byte[] abuff=new byte[p.remaining()];
         p.readBytes(abuff);
         dataIn=new java.io.DataInputStream(new java.io.ByteArrayInputStream(abuff));
         if(channelData.get("desk")!=null&&(new java.lang.String((byte[])(channelData.get("desk"))).equals(new java.lang.String(channelId)))){
            System.out.println("line 483");
            if (gameView.getScreenId()==101){
               try{
                 unnamed.ChatHallUi.addTalkMessage(dataIn.readUTF(),(byte)0);
               } catch(java.io.IOException e){
                  e.printStackTrace();
               }
            }
         }else if(channelData.get(hallChannelName)!=null&&new java.lang.String((byte[])(channelData.get(hallChannelName))).equals(new java.lang.String(channelId))){
            System.out.println("line 489 receive hall talk msg");
            try{
               System.out.println("line 493 before read msg");
               if (gameView.getScreenId()==101){
                  unnamed.ChatHallUi.addTalkMessage("大厅:"+dataIn.readUTF(),(byte)1);
               }else{
                  unnamed.ChatHallUi.addTalkMessage(dataIn.readUTF(),(byte)1);
               }
               System.out.println("line 495 after read msg");
            } catch(java.io.IOException e){
               e.printStackTrace();
            }
         }
      }
   }
   public void recvServerID(byte[] serverIdBytes)  {
      serverId=new java.lang.String(serverIdBytes);
      System.out.println("line 479*************** "+"svrId=");
            for (int i=0;i<serverIdBytes.length;i++){
               System.out.print(" "+serverIdBytes[i]);
            }
            System.out.println("");
      System.out.println("recvServerID sveID="+serverId);
      gameView.setConnStep(1);
      if(userName!=null&&!userName.equals("")){
               java.lang.String[] userInfo=new java.lang.String[2];
               try{
                  userInfo[0]=userName;
                  userInfo[1]=password;
               }catch(java.lang.Exception e){
                  e.printStackTrace();
               }
               netClient.sendValidation(userInfo);
      }else{
         netClient.sendValidation(new java.lang.String[]{"guest",""});
      }
   }
   public void exceptionOccurred(java.lang.Exception e)  {
      System.out.println("======exceptionOccurred=====");
      if(e instanceof java.io.UnsupportedEncodingException){
         java.lang.String[] lines=unnamed.ChatHallUi.wrapText(138,new java.lang.String[]{(e.toString())});
         gameView.showMessageDialog(lines,0);
      }else if(e instanceof java.lang.SecurityException){
         securityErrCount++;
         gameView.setKeepAliveEnabled(false);
         gameView.resetRoomState();
         gameView.showTitle();
         if (securityErrCount>=2){
            gameView.showTextTip((byte)5,-1);
         }
      }else if(gameView.getScreenId()==2){
         netClient.disconnect();
         ioErrCount++;
         if(ioErrCount<3){
            fetchUrl("SvnUrlUpServlet?Ver="+clientVersion+"&nettype="+netType+"&svcid="+svcCode);
         }else{
            gameView.showTextTip((byte)3,0);
         }
      }else if(gameView.getScreenId()==11){
         java.lang.String[] lines=unnamed.ChatHallUi.wrapText(138,new java.lang.String []{("网络等待超时请重新登陆")});
         gameView.setKeepAliveEnabled(false);
         gameView.showInfoDialog(lines);
         resetSession();
      }else if(gameView.getScreenId()!=0){
         java.lang.String[] lines=unnamed.ChatHallUi.wrapText(138,new java.lang.String []{("网络连接出现未知问题，请重新登陆游戏")});
         gameView.setKeepAliveEnabled(false);
         gameView.showInfoDialog(lines);
         resetSession();
      }
   }
   public java.lang.String getUserName()   {
      return userName;
   }
   public void checkVersion()  {
      System.out.println("line 719 checkVer");
      gameView.showNetworkStatus();
      fetchUrl("VerUpServlet?Ver="+clientVersion+"&teltype="+telType+"&svcid="+svcCode);
   }
   public void openUrl(java.lang.String httpString)  {
      try{
         this.platformRequest(httpString);
      }catch(javax.microedition.io.ConnectionNotFoundException e){
         e.printStackTrace();
      }
      if (httpString.endsWith("jad")||httpString.endsWith("jar")){
         notifyDestroyed();
      }
   }
   public void requireUserId()  {
      System.out.println("===============*requireUsrid*===============");
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","query");
      h.put("subCmd\u0004","id");
      h.put("un\u0004",userName);
      sendRequest(h);
   }
   public void handleMessage(java.util.Hashtable recv)  {
      System.out.println("handl talbe:"+recv.get("cmd"));
      java.lang.String command;
      java.lang.String type;
      command=(java.lang.String)recv.get("cmd");
      type=(java.lang.String)recv.get("subCmd");
      if (type==null){
         type="";
      }
      if (command.equals("card")){
         gameTable.handleMessage(recv);
      } else{
         if (command.equals("logAS")){
            if (type.equals("ok")){
               sendAttentionArea(1,5);
               gameView.setTableInfo(recv);
               headId=((java.lang.Integer)recv.get("headId")).intValue();
               sex=((java.lang.Byte)recv.get("sex")).byteValue();
               nickChanged=((java.lang.String)recv.get("change")).equals("y")?true:false;
               userName=(java.lang.String)recv.get("un");
               gameView.setConnStep(3);
            }
         } else{
            if ("svcUp".equals(command)){
               if ("play".equals(recv.get("subCmd")
               )){
                  int svcId=((java.lang.Integer)recv.get("svcId")).intValue();
                  short pnNum=((java.lang.Short)recv.get("pnNum")).shortValue();
                  System.out.println("pno ="+pnNum);
                  short tableNo=((java.lang.Short)recv.get("tblNo")).shortValue();
                  java.lang.String[] players=new java.lang.String[pnNum];
                  int[] head=new int[pnNum];
                  int[] score=new int[pnNum];
                  int myPos=-1;
                  java.io.ByteArrayInputStream byteIn=new java.io.ByteArrayInputStream((byte[]) recv.get("pnList"));
                  try{
                     for (int i=0;i<pnNum;i++){
                        java.util.Hashtable playerInfo=unnamed.ChatHallUi.readHashtable(byteIn);
                        System.out.println("playerinfo:"+playerInfo);
                        head[i]=((java.lang.Byte)playerInfo.get("hd")).byteValue();
                        players[i]=(java.lang.String)playerInfo.get("un");
                        score[i]=((java.lang.Integer)playerInfo.get("score")).intValue();
                        System.out.println(head[i]+","+players[i]);
                        if(players[i].equals(userName)){
                           myPos=i;
                        }
                     }
                  }catch(java.lang.Exception e){
                     e.printStackTrace();
                  }
                  gameTable=new unnamed.DdzGameScreen(this,gameView);
                  soundIndex=unnamed.RecordStoreUtil.readInt(2); //play  sound setting.
                  gameTable.enterTable(svcId,players,head,score,tableNo,myPos,soundIndex,sessionKey);
                  inGame=true;
                  javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
               }
            } else{
               if (command.equals("plrInfo")){
                  gameView.updateTablePlayers(recv);
               } else{
                  if (command.equals("seat")){
                     if (type.equals("match")){
                        autoSeat=((java.lang.Byte)recv.get("autoSeat")).byteValue();
                     } else{
                        if (type.equals("wait")||type.equals("watcel")||type.equals("wcel")){
                           gameTable.handleMessage(recv);
                        } else{
                           if (type.equals("start")){
                              java.util.Hashtable startMsg=new java.util.Hashtable();
                              startMsg.put("cmd","seat");
                              startMsg.put("subCmd\u0004","start");
                              startMsg.put("tblNo\t",recv.get("tblNo"));
                              startMsg.put("seatNo\b",recv.get("seatNo"));
                              sendRequest(startMsg);
                           } else{
                              gameView.updateRoomSeat(recv);
                           }
                        }
                     }
                  } else{
                     if (command.equals("svurl")){
                        java.lang.String url=(java.lang.String)recv.get("url");
                        if ((java.lang.Boolean)recv.get("last")==true){
                           unnamed.RecordStoreUtil.writeString(4,url);  //save last game server url
                        }
                        connectServer(url);
                     } else{
                        if (command.equals("news")){
                           java.lang.String tip=(java.lang.String)recv.get("ct");
                           int id=((java.lang.Integer)recv.get("id")).intValue();
                           unnamed.RecordStoreUtil.writeString(7+(new java.util.Random().nextInt()>>>1)%4,tip);
                           unnamed.RecordStoreUtil.writeInt(6,id);
                        } else{
                           if (command.equals("verUp")){
                              if (type.equals("ok")){
                                 java.lang.String[] upMsg={"检测到新版本!是否更新?"};
                                 upMsg=unnamed.ChatHallUi.wrapText(138,upMsg);
                                 gameView.showJoinDialog(upMsg,(java.lang.String)recv.get("url"));
                              }else if (type.equals("err")){
                                 java.lang.String[] upMsg={"版本更新失败！",(java.lang.String)recv.get("msg")};
                                 upMsg=unnamed.ChatHallUi.wrapText(138,upMsg);
                                 gameView.showJoinDialog(upMsg,null);
                              }
                           } else{
                              if (command.equals("myInfo")){
                                 if (type.equals("ok")){
                                    System.out.println("line 977 edit info successful");
                                    if (recv.get("usr")!=null){
                                       userName=recv.get("usr").toString();
                                       unnamed.RecordStoreUtil.writeString(0,userName);
                                    }
                                    if (recv.get("pwd")!=null){
                                       password=recv.get("pwd").toString();
                                       unnamed.RecordStoreUtil.writeString(1,recv.get("pwd").toString());
                                    }
                                    if (recv.get("head")!=null){
                                       headId=((java.lang.Byte)recv.get("head")).byteValue();
                                    }
                                    System.out.println("line 994");
                                    sex=(recv.get("sex")==null)?sex:((java.lang.Byte)recv.get("sex")).byteValue();
                                    realName=(recv.get("name")==null)?realName:recv.get("name").toString();
                                    mobileNo=(recv.get("mobNo")==null)?mobileNo:recv.get("mobNo").toString();
                                    recommender=(recv.get("recom")==null)?recommender:recv.get("recom").toString();
                                    address=(recv.get("adres")==null)?address:recv.get("adres").toString();
                                    postCode=(recv.get("pc")==null)?postCode:recv.get("pc").toString();
                                    System.out.println("line 1001 before showMyInfo");
                                    if (gameView.getScreenId()!=101){
                                       infoStatus=1;
                                       infoMessage="个人信息修改成功\n";
                                       java.lang.String[] infoStr={"个人信息修改成功！"};
                                       infoStr=unnamed.ChatHallUi.wrapText(138,infoStr);
                                       gameView.showMessageDialog(infoStr,18);
                                    }
                                 } else{
                                    if (type.equals("err")){
                                       System.out.println("line 1013 modify info error");
                                       infoStatus=2;
                                       infoMessage="个人信息修改失败!"+recv.get("msg")+"\n";
                                       System.out.println("line 1016 before showMyInfo()");
                                       if (gameView.getScreenId()!=101){
                                          java.lang.String[] infoStr={"个人信息修改失败！",(java.lang.String)recv.get("msg")};
                                          infoStr=unnamed.ChatHallUi.wrapText(138,infoStr);
                                          gameView.showMessageDialog(infoStr,18);
                                       }
                                    }
                                 }
                              } else{
                                 if (command.equals("sys")){
                                    if (type.equals("ntc")){
                                       java.lang.String msg=(java.lang.String)recv.get("msg");
                                       if (gameView.getScreenId()==101){
                                          unnamed.ChatHallUi.addTalkMessage(msg,(byte)-1);
                                       } else{
                                          gameView.addChatMessage(msg);
                                       }
                                    }
                                 } else{
                                    if (command.equals("rqm")){ // room list
                                       System.out.println("line 739 receive roomListRequest");
                                       gameView.setRoomList(recv);
                                    } else{
                                       if (command.equals("cm")){
                                          if (type.equals("ok")){
                                             System.out.println("change ok before gameView.changeRoom");
                                             gameView.enterRoom(recv);
                                          } else{
                                             if (type.equals("err")){
                                                java.lang.String[] error=new java.lang.String[]{"错误ID"+((java.lang.Integer)recv.get("id")).intValue(),"更换房间失败！",(java.lang.String)recv.get("msg")};
                                                error=unnamed.ChatHallUi.wrapText(138,error);
                                                gameView.showMessageDialog(error,3);
                                             }
                                          }
                                       } else{
                                          if (command.equals("query")){
                                             System.out.println("==========*receive userId*=========");
                                             System.out.println("usrId="+userId);
                                             userId=recv.get("id").toString();
                                             System.out.println("usrId="+userId);
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private void clearInfoFields(){
      sex=0;
      address="";
      realName="";
      mobileNo="";
      recommender="";
      postCode="";
   }

   public int getHeadId(){
      return this.headId;
   }

   public void sendTest()  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","test");
      sendRequest(h);
   }
   public void sendLogin()  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","log");
      h.put("subCmd\u0004","logAS");
      h.put("svcId\0",new java.lang.Integer(serviceId));
      h.put("svcData\u0004",serviceData);
      h.put("autoSeat\b",new java.lang.Byte((byte)1));
      h.put("nd\0",new java.lang.Integer(unnamed.RecordStoreUtil.readInt(6)));
      h.put("pt\u0004",telType);
      h.put("ver\u0004",clientVersion);
      sendRequest(h);
   }
   public void sendSit(int tableNo,int seatNo)  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","seat");
      h.put("subCmd\u0004","sit");
      h.put("tblNo\t",new java.lang.Short((short)tableNo));
      h.put("seatNo\b",new java.lang.Byte((byte)seatNo));
      sendRequest(h);
   }
   public void sendLeave(int tableNo,int seatNo)  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","seat");
      h.put("subCmd\u0004","lea");
      h.put("tblNo\t",new java.lang.Short((short)tableNo));
      h.put("seatNo\b",new java.lang.Byte((byte)seatNo));
      sendRequest(h);
   }
   public void sendAutoMatch()  {
      System.out.println("================= send autoMatch=================");
      System.out.println("midlet.match called");
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","seat");
      h.put("subCmd\u0004","mat");
      autoSeat=0;
      sendRequest(h);
   }
   public void sendQueryRoomList()  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","qrm");
      sendRequest(h);
   }
   public void sendChangeRoom(int roomNo)  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","cm");
      h.put("rno\b",new java.lang.Byte((byte)roomNo));
      sendRequest(h);
   }
   public void sendMatchCancel()  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","seat");
      h.put("subCmd\u0004","mcel");
      autoSeat=1;  //OFF
      sendRequest(h);
   }
   public void disableAutoSeat(){
      autoSeat=1;
   }
   public void sendWatch(int tableNo)  {
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","seat");
      h.put("subCmd\u0004","watch");
      h.put("tblNo\t",new java.lang.Short((short)tableNo));
      sendRequest(h);
   }
   public void sendAttentionArea(int begin,int end)  {
      System.out.println("sendAttentionArea:"+begin+","+end);
      java.util.Hashtable h=new java.util.Hashtable();
      h.put("cmd","plrInfo");
      h.put("subCmd\u0004","area");
      h.put("bg\t",new java.lang.Short((short)begin));
      h.put("ed\t",new java.lang.Short((short)end));
      gameView.setVisibleRange(begin,end);
      sendRequest(h);
   }
   public boolean isAutoSeatOn()  {
      return autoSeat==0?true:false;
   }
   public int enterGameTable(java.lang.String tableImage)  {
      inGame=false;
      if (isAutoSeatOn()){
         gameView.showConfirmMatch();
         autoSeat=1;  //OFF
      }else{
        gameView.showHall();
      }
      gameView.running=true;
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(gameView);
      return 0;
   }
   public boolean isInGame()  {
      return inGame;
   }
   public void onConnectionLost()  {
      inGame=false;
      resetSession();
      gameView.resetRoomState();
      gameView.showTitle();
   }
   public void showGameSetting()  {
      currentForm=null;
      currentForm=new javax.microedition.lcdui.Form(gameSettingTitle);
      startCmd=new javax.microedition.lcdui.Command("开始",javax.microedition.lcdui.Command.OK,0);
      switchUserCmd=new javax.microedition.lcdui.Command("切换用户",javax.microedition.lcdui.Command.OK,0);
      backCmd=new javax.microedition.lcdui.Command("返回",javax.microedition.lcdui.Command.BACK,1);
      currentForm.addCommand(startCmd);
      currentForm.addCommand(switchUserCmd);
      currentForm.addCommand(backCmd);
      soundIndex=unnamed.RecordStoreUtil.readInt(2);
      soundGroup=new javax.microedition.lcdui.ChoiceGroup("声音",javax.microedition.lcdui.ChoiceGroup.POPUP,onOffOptions,null);
      autoMatchGroup=new javax.microedition.lcdui.ChoiceGroup("自动匹配",javax.microedition.lcdui.ChoiceGroup.POPUP,onOffOptions,null);
      tutorialGroup=new javax.microedition.lcdui.ChoiceGroup("滚动式教程",javax.microedition.lcdui.ChoiceGroup.POPUP,onOffOptions,null);
      soundGroup.setSelectedIndex(soundIndex,true);
      autoMatchGroup.setSelectedIndex(autoSeat,true);
      tutorialGroup.setSelectedIndex(guideSetting,true);
      currentForm.append(soundGroup);
      currentForm.append(autoMatchGroup);
      currentForm.append(tutorialGroup);
      currentForm.append("第一次游戏，选择“开始”，系统将自动为您分配一个帐号。该帐号可以在您进入房间后，再按菜单的“个人资料”进行资料修改。");
      currentForm.setCommandListener(this);
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(currentForm);
   }
   public void showMyInfo()  {
      System.out.println("line 1163 entru showMyInfo myform="+currentForm);
      currentForm=null;
         if (currentForm==null){
            currentForm=new javax.microedition.lcdui.Form(personalTitle);
            saveCmd=new javax.microedition.lcdui.Command("保存",javax.microedition.lcdui.Command.OK,0);
            backCmd=new javax.microedition.lcdui.Command("返回",javax.microedition.lcdui.Command.BACK,0);
            currentForm.addCommand(saveCmd);
            currentForm.addCommand(backCmd);
            sexGroup=new javax.microedition.lcdui.ChoiceGroup("性别",javax.microedition.lcdui.ChoiceGroup.POPUP,sexOptions,null);
            sexGroup.setSelectedIndex(sex,true);
            headImage=new javax.microedition.lcdui.ImageItem("",unnamed.ChatHallUi.headImages[headId],javax.microedition.lcdui.ImageItem.LAYOUT_DEFAULT,"");
            java.lang.String[] nameStr={"智勇双全(男)","古灵精怪(女)","乖巧听话(女)","秀外惠中(女)","天真浪漫(女)","风度翩翩(男)","忠厚老实(男)","冰清玉洁(女)","玉树临风(男)","如花似玉(女)","小家碧玉(女)","诡计多端(男)","刁蛮任性(女)","天真无邪(男)","多愁善感(女)","横行霸道(男)"};
            headGroup=new javax.microedition.lcdui.ChoiceGroup("头像",javax.microedition.lcdui.ChoiceGroup.POPUP,nameStr,null);
            headGroup.setSelectedIndex(headId,true);
            accountField=new javax.microedition.lcdui.TextField("帐号",userId,8,javax.microedition.lcdui.TextField.UNEDITABLE);
            if (!nickChanged&&userName.equals(userId)){
               nickField=new javax.microedition.lcdui.TextField("昵称",userName,8,javax.microedition.lcdui.TextField.ANY);
            }else{
               nickField=new javax.microedition.lcdui.TextField("昵称",userName,8,javax.microedition.lcdui.TextField.UNEDITABLE);
            }
            confirmPasswordField=new javax.microedition.lcdui.TextField("确认密码",password,10,javax.microedition.lcdui.TextField.ANY);
            passwordEditField=new javax.microedition.lcdui.TextField("密码",password,10,javax.microedition.lcdui.TextField.ANY);
            realNameField=new javax.microedition.lcdui.TextField("真实姓名",realName,8,javax.microedition.lcdui.TextField.ANY);
            mobileField=new javax.microedition.lcdui.TextField("密码保护手机号码",mobileNo,11,javax.microedition.lcdui.TextField.PHONENUMBER);
            recommendField=new javax.microedition.lcdui.TextField("推荐人昵称",recommender,8,javax.microedition.lcdui.TextField.ANY);
            addressField=new javax.microedition.lcdui.TextField("地址",address,50,javax.microedition.lcdui.TextField.ANY);
            postField=new javax.microedition.lcdui.TextField("邮编",postCode,6,javax.microedition.lcdui.TextField.NUMERIC);
            if (infoStatus!=0){
               currentForm.append(infoMessage);
            }
            infoStatus=0;
            currentForm.append("请填写您需要修改的部分!\n");
            currentForm.append(accountField);
            currentForm.append("昵称只允许修改一次\n");
            if (emptyNameErr==true){
               currentForm.append("用户名不能修改为空!\n");
            }
            currentForm.append(nickField);
            if (confirmMismatch==true){
               currentForm.append("修改密码与确认密码不同请确认\n");
               nickField.setString(pendingName);
            }
            if (emptyPasswordErr==true){
               currentForm.append("密码不能修改为空");
               nickField.setString(pendingName);
            }
            currentForm.append("请谨慎修改您的密码!\n");
            currentForm.append(passwordEditField);
            currentForm.append(confirmPasswordField);
            currentForm.append(headGroup);
            currentForm.append(headImage);
            currentForm.append("用户丢失帐号密码，可通过该手机号取回\n");
            currentForm.append(mobileField);
            currentForm.append(sexGroup);
            currentForm.append(realNameField);
            currentForm.append(recommendField);
            currentForm.append(addressField);
            currentForm.append(postField);
            currentForm.setCommandListener(this);
            currentForm.setItemStateListener(this);
         }else{
            nickField.setString("");
            passwordEditField.setString("");
         }
         System.out.println("line 1206 before setDisplay");
         javax.microedition.lcdui.Display.getDisplay(this).setCurrent(currentForm);
   }
   public boolean fetchUrl(java.lang.String url)  {
      boolean success=false;
      System.out.println("updata"+url);
      javax.microedition.io.HttpConnection httpConn=null;
      java.io.InputStream in=null;
      java.io.DataOutputStream out=null;
      try {
         java.lang.String fullUrl=regUrl+url;
         java.lang.String hostUrl=fullUrl.substring(fullUrl.indexOf("//")+2);
         java.lang.String host=hostUrl.substring(0, hostUrl.indexOf("/"));
         java.lang.String fileName=hostUrl.substring(host.length());
         // connect through the WAP gateway; the real host goes in X-Online-Host
         java.lang.String gateway=System.getProperty("gateway.address");
         httpConn = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector
               .open("http://"+(gateway==null?"10.0.0.172:80":gateway)+fileName,
                     javax.microedition.io.Connector.READ_WRITE, true);
         httpConn.setRequestProperty("X-Online-Host", host);
         httpConn.setRequestMethod(javax.microedition.io.HttpConnection.GET);
         in = httpConn.openInputStream();
         byte[] result;
         int contentLength = (int) httpConn.getLength();
         java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int bytesRead;
         if(contentLength > 0) {
             // If we know the content length, read up to that many bytes as they arrive
            int remaining = contentLength;
            while ((remaining > 0) && ((bytesRead = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1)) {
                received.write(chunk, 0, bytesRead);
                remaining -= bytesRead;
            }
         } else {
             // If we don't know the content length, read until we find -1, the end of the stream
             while ((bytesRead = in.read(chunk, 0, chunk.length)) != -1) {
                 received.write(chunk, 0, bytesRead);
             }
         }
         // Create an array that is the size of the number of bytes read
         result = received.toByteArray();
         if (result.length>0){
             handleMessage(unnamed.ChatHallUi.readHashtable(result));
             success=true;
         } else{
             gameView.showTextTip((byte)3,0);
         }
      } catch (java.io.IOException e) {
         e.printStackTrace();
         if (gameView.getScreenId()!=0){
             netClient.disconnect();
             gameView.showTextTip((byte)3,0);
         }
      } catch (java.lang.SecurityException e){
         e.printStackTrace();exceptionOccurred(e);
      }catch (java.lang.NullPointerException e){
         gameView.showTextTip((byte)3,0);
         exceptionOccurred(e);
      }catch (java.lang.Exception e){
         gameView.showTextTip((byte)3,0);
         exceptionOccurred(e);
      }finally {
         try {
            if (in != null)
               in.close();
            if (out != null)
               out.close();
            if (httpConn != null)
               httpConn.close();
         } catch (java.io.IOException ex) {
            ex.printStackTrace();exceptionOccurred(ex);
         }
      }
      return success;
   }
   public void itemStateChanged(javax.microedition.lcdui.Item item) {
      if (item==headGroup){
         headImage.setImage(unnamed.ChatHallUi.headImages[headGroup.getSelectedIndex()]);
      }
   }
}
