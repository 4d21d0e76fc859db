/*
 * Builds and runs the MIDP forms for chat, registration, login and broadcast-message input.
 * GameCanvas sets GameConfig.phase, gets the shared instance and calls show, which builds the form
 * for that phase and adds a back command. commandAction later dispatches on the same phase, so the
 * phase must stay unchanged while a form is up. Each handler checks its input, stores the results
 * in GameConfig, sends a message through the canvas connection or requests a screen through
 * selectedSlot, and hands the display back to the canvas. closeForm then clears that phase's
 * fields and drops the shared instance.
 */
package AlriRex;

import app.game.GameConfig;
import ui.draw.GraphicsUtils;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ProfileFormScreen implements CommandListener {
    GameCanvas canvas;
    /**
     * closeForm sets this to null, so each form session after a close gets a new object with fresh
     * fields.
     */
    static ProfileFormScreen instance = null;
    
    public Form form;
    Command nextCommand, loginCommand, backCommand;
    TextField userNameField, passwordField, nickNameField;
    ChoiceGroup genderGroup;
    
    TextField chatInputField = null;
    ChoiceGroup emojiGroup = null;
    Command sendCommand, insertEmojiCommand;
    String chatText;
    
    Command sendMessageCommand;
    TextField messageField;
    
    /**
     * The phase to go back to after the message form. GameCanvas.showMessageForm sets it before
     * showing the form.
     */
    public byte returnState; 

    public ProfileFormScreen(GameCanvas cvs) {
        canvas = cvs;
    }

    /**
     * Reuses the existing instance until closeForm clears it; while one exists, the canvas passed
     * in later calls is ignored.
     */
    public static ProfileFormScreen getInstance(GameCanvas cvs) {
        if (instance == null) {
            instance = new ProfileFormScreen(cvs);
        }
        return instance;
    }

    public void show() {
        // Type 1 is Command.SCREEN. A back command is created for every phase and added after the
        // phase's form is built.
        backCommand = new Command("返回", 1, 1);
        switch (GameConfig.phase) {
        case 10:
            buildChatForm();
            break;
        case 11:
            buildRegisterForm();
            break;
        case 12:
            buildLoginForm();
            break;
        case 14:
            buildMessageForm();
            break;

        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    private void buildLoginForm() {
        form = new Form("用户帐号填写");
        // The maximum lengths come from GameConfig.columnCount and gridWidth.
        userNameField = new TextField("用户名", "", GameConfig.columnCount, TextField.ANY);
        passwordField = new TextField("用户密码", "", GameConfig.gridWidth, TextField.ANY);
        form.append(userNameField);
        form.append(passwordField);
        // Runs before the fields are filled from GameConfig.userName and password.
        GraphicsUtils.loadCredentials();
        loginCommand = new Command("登陆", 1, 1);
        userNameField.setString(GameConfig.userName);
        passwordField.setString(GameConfig.password);
        form.addCommand(loginCommand);
    }

    private void buildRegisterForm() {
        form = new Form("用户帐号填写");
        userNameField = new TextField("用户名", "", GameConfig.columnCount, TextField.ANY);
        passwordField = new TextField("用户密码", "", GameConfig.gridWidth, TextField.ANY);
        form.append(userNameField);
        form.append(passwordField);
        nickNameField = new TextField("用户尼称", "", GameConfig.gridHeight, TextField.ANY);
        String[] options = { "男", "女" };
        // Index order matters: the selected index (0 or 1) is stored as defaultCell.gender, and
        // buildPlayerInfo shows 0 as male and any other value as female.
        genderGroup = new ChoiceGroup("", Choice.EXCLUSIVE, options, null);
        form.append(nickNameField);
        form.append(genderGroup);
        nextCommand = new Command("下一步", 1, 1);
        form.addCommand(nextCommand);
    }

    private void buildChatForm() {
        form = new Form("聊天");
        // The chat text is capped at GameConfig.rowHeight characters, the same limit the handlers
        // check.
        chatInputField = new TextField("聊天内容", "", GameConfig.rowHeight, TextField.ANY);
        sendCommand = new Command("发送", 1, 1);
        insertEmojiCommand = new Command("插入表情", 1, 1);
        emojiGroup = new ChoiceGroup("选择表情", Choice.EXCLUSIVE);
        emojiGroup.append("微笑", null);
        emojiGroup.append("难过", null);
        emojiGroup.append("大笑", null);
        emojiGroup.append("哭", null);
        emojiGroup.append("脸红", null);
        emojiGroup.append("花痴", null);
        emojiGroup.append("生气", null);
        emojiGroup.append("寒", null);
        emojiGroup.append("倒霉", null);
        emojiGroup.append("巨寒", null);
        // The first entry is preselected, so the insert command always reads a valid index.
        emojiGroup.setSelectedIndex(0, true);
        form.append(chatInputField);
        form.append(emojiGroup);
        form.addCommand(insertEmojiCommand);
        form.addCommand(sendCommand);

    }

    private void buildMessageForm() {
        form = new Form("大喇叭信息输入");
        // The field's size limit, historyLimit, is the only length check on this message.
        messageField = new TextField("输入信息", "", GameConfig.historyLimit, TextField.ANY);
        sendMessageCommand = new Command("发送", 1, 1);
        form.append(messageField);
        form.addCommand(sendMessageCommand);
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Dispatches on the same phase value that show used. A command that arrives in any other
        // phase is ignored.
        switch (GameConfig.phase) {
        case 10:
            handleChatCommand(cmd, disp);
            break;
        case 11:
            handleRegisterCommand(cmd, disp);
            break;
        case 12:
            handleLoginCommand(cmd, disp);
            break;
        case 14:
            handleMessageCommand(cmd, disp);
            break;

        }
    }

    private void handleLoginCommand(Command cmd, Displayable disp) {
        // Any command other than login, which here can only be back, returns to the canvas and
        // requests slot 1 if nothing else is pending.
        if (cmd.equals(loginCommand)) {
            // Both inputs are trimmed. An empty one shows an alert and keeps the form open.
            String username = userNameField.getString().trim();
            if (username.length() == 0) {
                showAlert("用户名不能为空");
                return;
            }
            String password = passwordField.getString().trim();
            if (password.length() == 0) {
                showAlert("密码不能为空");
                return;
            }
            GameConfig.userName = username;
            GameConfig.password = password;
            // The credentials are stored before the form closes. Message 1 is then sent, and the
            // canvas enters phase 7 directly rather than through selectedSlot.
            GraphicsUtils.saveCredentials(username, password);
            closeForm();
            canvas.connection.send((byte) 1);
            canvas.enterSettings();
            canvas.midlet.display.setCurrent(canvas);
        } else {
            closeForm();
            canvas.midlet.display.setCurrent(canvas);
            if (GameConfig.selectedSlot == -1)
                GameConfig.selectedSlot = 1;

        }

    }

    private void handleRegisterCommand(Command cmd, Displayable disp) {
        // Back, meaning any command other than next, returns to the canvas and requests slot 1.
        if (!cmd.equals(nextCommand)) {
            closeForm();
            canvas.midlet.display.setCurrent(canvas);

            if (GameConfig.selectedSlot == -1)
                GameConfig.selectedSlot = 1;

            return;
        }

        // Checked in order: username, password, then nickname. The first empty one shows an alert,
        // and nothing is stored.
        String username = userNameField.getString().trim();
        if (username.length() == 0) {
            showAlert("用户名不能为空");
            return;
        }
        String password = passwordField.getString().trim();
        if (password.length() == 0) {
            showAlert("密码不能为空");
            return;
        }

        String nickname = nickNameField.getString().trim();
        if (nickname.length() == 0) {
            showAlert("用户昵称不能为空");
            return;
        }

        GameConfig.userName = username;
        GameConfig.password = password;
        GameConfig.defaultCell.nickname = nickname;
        GameConfig.defaultCell.gender = (byte) genderGroup.getSelectedIndex();
        GraphicsUtils.saveCredentials(username, password);
        closeForm();
        canvas.midlet.display.setCurrent(canvas);
        // A completed registration requests slot 19; nothing is sent from here.
        if (GameConfig.selectedSlot == -1)
            GameConfig.selectedSlot = 19;

    }

    private void handleChatCommand(Command cmd, Displayable disp) {
        if (cmd.equals(insertEmojiCommand)) {
            chatText = chatInputField.getString().trim();
            byte emojiIndex = (byte)emojiGroup.getSelectedIndex();
            // emoji placeholder: "/:" followed by the emoji index
            chatText += "/:" + emojiIndex;
            // The result is the trimmed text plus the code, e.g. "hi" with index 3 becomes
            // "hi/:3". A result over the field's maximum size of GameConfig.rowHeight is refused
            // as send refuses it, and the field keeps its text.
            if (chatText.length() > GameConfig.rowHeight) {
                showAlert("聊天信息不能超过" + GameConfig.rowHeight + "个字");
                return;
            }
            chatInputField.setString(chatText);

        } else if (cmd.equals(sendCommand)) {
            chatText = chatInputField.getString().trim();
            if (chatText.length() == 0) {
                showAlert("信息内容不能为空");
                return;
            }
            if (chatText.length() > GameConfig.rowHeight) {
                showAlert("聊天信息不能超过" + GameConfig.rowHeight + "个字");
                return;
            }
            // Every entry of GameConfig.tabNames found in the text becomes "*". The filtered text
            // is stored in pendingChat before message 0x15 is sent.
            chatText = GraphicsUtils.replaceAll(chatText, GameConfig.tabNames, "*");
            GameConfig.pendingChat = chatText;
            canvas.connection.flush();
            canvas.connection.send((byte) 0x15);
            canvas.midlet.display.setCurrent(canvas);
            closeForm();
            // The phase goes back to 8 directly, not through selectedSlot, and only when no screen
            // request is pending.
            if (GameConfig.selectedSlot == -1)
                GameConfig.phase = 8;

        } else if (cmd.equals(backCommand)) {
            canvas.midlet.display.setCurrent(canvas);
            closeForm();
            if (GameConfig.selectedSlot == -1)
                GameConfig.phase = 8;
        }
    }

    private void handleMessageCommand(Command cmd, Displayable disp) {
        if (cmd.equals(sendMessageCommand)) {
            String message = messageField.getString().trim();
            if (message.length() == 0) {
                showAlert("消息不能为空！");
                return;
            }
            // Filtered like chat text, but stored in GameConfig.caption and sent as 0x14.
            GameConfig.caption = GraphicsUtils.replaceAll(message, GameConfig.tabNames, "*");
            canvas.connection.flush();
            canvas.connection.send((byte) 0x14);
            canvas.midlet.display.setCurrent(canvas);
            if (GameConfig.selectedSlot == -1)
                GameConfig.selectedSlot = returnState;

            // closeForm runs while the phase is still 14, so the message fields are the ones
            // cleared.
            closeForm();
        } else if (cmd.equals(backCommand)) {
            closeForm();
            canvas.midlet.display.setCurrent(canvas);
            if (GameConfig.selectedSlot == -1)
                GameConfig.selectedSlot = returnState;
        }
    }

    /**
     * Chooses what to clear from the current phase, so it must run before the phase changes. The
     * instance is dropped in every case.
     */
    private void closeForm() {
        switch (GameConfig.phase) {
        case 10:
            clearChatFields();
            break;
        case 11:
            clearRegisterFields();
            break;
        case 12:
            clearLoginFields();
            break;
        case 14:
            clearMessageFields();
            break;

        }
        instance = null;
    }

    private void clearLoginFields() {
        form = null;
        loginCommand = backCommand = null;
        userNameField = passwordField = null;
    }

    private void clearRegisterFields() {
        form = null;
        nextCommand = backCommand = null;
        userNameField = passwordField = nickNameField = null;
        genderGroup = null;
    }

    private void clearChatFields() {
        form = null;
        backCommand = null;
        chatInputField = null;
        emojiGroup = null;
        sendCommand = insertEmojiCommand = null;
    }

    private void clearMessageFields() {
        form = null;
        messageField = null;
        sendMessageCommand = backCommand = null;
    }

    private void showAlert(String msg) {
        // The alert shows for 2 seconds. Because no next displayable is given, MIDP then returns
        // to the form that was current, and the form keeps its input.
        Alert alert = new Alert("oh,NO!", msg, null, AlertType.INFO);
        alert.setTimeout(2 * 1000);
        canvas.midlet.display.setCurrent(alert);
    }
}
