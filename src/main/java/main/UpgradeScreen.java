/*
 * Runs in-game SMS purchases and the online score features on top of the MBox client. setStage
 * checks whether an item may be bought and opens a dialog that draw advances each frame. Each
 * confirmation sends one SMS through SmsSender until the sent count, kept as bank money, covers
 * the item's cost; applyPurchase then grants the item and saves. The same draw method also runs
 * the score-upload panel, whose network replies arrive in notify, and tick turns a reply that
 * never comes into a synthetic failure. The static phase field is shared by both dialogs, and
 * purchase counters persist per save slot through saveState and loadState.
 */
package main;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.PayConfig;
import unnamed.Painter;
import unnamed.ResourceLoader;
import unnamed.SmsSender;
import unnamed.TextLayout;

/**
 * Implements InfoListener because the constructor hands this instance to the client, so the
 * client's replies come back through notify.
 */
public final class UpgradeScreen implements InfoListener
{

    // ================================================================
    // Fields
    // ================================================================

    private static int channel;
    /**
     * Built in the constructor and only consulted on channel 1, where it supplies the per-item SMS
     * data.
     */
    private static PayConfig payChannel;

    /**
     * One shared sender: draw starts asynchronous sends on it and then polls the static SmsSender
     * status methods.
     */
    private static SmsSender sender = new SmsSender();

    private boolean ready   = false;
    /**
     * True while a purchase dialog is open. draw only runs the purchase phases while it is set,
     * and reset clears it.
     */
    private boolean actionPending = false;
    private Image background;
    private MBoxClient client;
    /**
     * Null until a ranking reply parses, and set back to null when the ranking page is left, so
     * drawRanking then shows a status line instead.
     */
    private String[][] rankings;  // each row: score, nickname
    /**
     * -1 before any reply, 0 after a failed ranking reply, and 1 after an empty successful one.
     * drawRanking reads it only while rankings is null.
     */
    private int rankStatus;
    /**
     * True while the score panel is open. The panel reuses phase with values 0 to 10.
     */
    private boolean showingScore;
    /**
     * Frames counted by tick since the last setPendingCode.
     */
    private long elapsed;
    /**
     * Reply id being waited for, or -1000 when nothing is pending. On timeout, tick feeds it back
     * into notify with a null reply.
     */
    private int pendingCode;
    private int rankBack;   // the state the ranking was opened from

    /**
     * Item descriptions indexed by selectedIndex, 0 to 4, in the same order as the tables below
     * and the cases of applyPurchase.
     */
    private String[] messages = new String[] {
        "立即原地复活，连击3级，且主角30秒内处于疯狂状态。",
        "少林灭门，慧武将何去何从？清规戒律下，你会如何选择？庞大的游戏世界，火爆的打斗动作，丰富的游戏系统，惊天的阴谋诡计。来吧！让我们一起去书写这段传奇！",
        "英雄怎能被钱财所困，立即获得10000金币。",
        "获得<经脉大礼包>。打通所有经脉，练就逆天神功。",
        "获得<道具大礼包>。大药瓶X10，内力丹X10，金创药X5，碧青石X10，点金石X5，金币50000。",
    };

    /**
     * SMS count per item, by pay-channel row and then item. getCost reads it with the channel from
     * PayConfig, so the channel must be 0 or 1.
     */
    private static int[][] prices = new int[][] {
            {1, 2, 1, 1, 1},
            {1, 1, 1, 1, 1}
    };

    /**
     * Total fee per item, shown in the confirm text and divided by the SMS count to print the
     * price per message. For example, item 1 on channel 0 gives 4 / 2 = 2.
     */
    private static int[] fees = new int[] { 2, 4, 1, 2, 2 };

    /**
     * Purchases left per item. A negative value means no limit, because applyPurchase only
     * decrements positive counts, and 0 makes setStage open the already-purchased phase. loadState
     * overwrites these from the slot's record.
     */
    private static int[] remaining = new int[] { -1, 1, -1, -1, -1 };

    /**
     * Two codes per item, row 0 then row 1, appended near the end of the channel 0 SMS text.
     */
    private static String[][] codes = new String[][] {
            {"02", "01", "06", "03", "03"},
            {"01", "02", "03", "04", "05"}
    };

    /**
     * Item ids passed to the channel 1 SMS lookup; items 3 and 4 share id 4.
     */
    private static int[] ids = new int[] { 1, 2, 3, 4, 4 };

    /**
     * Index of the item whose dialog is open; getCost lookups in draw and the grant in
     * applyPurchase both use it.
     */
    private static int selectedIndex = 0;

    // Dialog phase; for purchases: 0=confirm, 1=already purchased,
    // 2=sending SMS, 3=success, 4=failed, 5=close
    private static int phase = 0;

    // ================================================================
    // Constructor
    // ================================================================

    public UpgradeScreen()
    {
        String[] purchaseHints = {"即可使用特殊技能。",
                "即可开启全部关卡。", "即可获得金币。",
                "即可获得特殊道具。",
                "即可获得特殊道具。"};
        // No ranking reply has arrived yet, so drawRanking shows the waiting text.
        rankStatus = -1;
        showingScore = false;
        payChannel = new PayConfig(cMIDlet.instance);
        // Fixes the pay channel for the run. It selects the row of prices and the SMS format used
        // in draw.
        channel = PayConfig.getChannel();
        // The client gets this instance as its listener. The 240 by 320 pair matches the screen
        // size that the drawing code below assumes.
        client = new MBoxClient(
                cMIDlet.instance,
                cMIDlet.gameCanvas.display,
                cMIDlet.gameCanvas,
                this, 240, 320, -6, -7, 102, 117, "");
    }

    // ================================================================
    // Purchase logic
    // ================================================================

    /** Opens the purchase dialog for the given item unless it is unavailable. */
    final void setStage(int stage)
    {
        // Decides per item whether the dialog may open. Item 0 needs the full version; without it
        // the player is only healed to full HP and MP and shown a tip. Item 1 is refused once the
        // full version is owned, and item 3 needs meridians to be open. Other items pass.
        boolean blocked;
        switch (stage) {
        case 0:
            if (!GameData.fullVersion) {
                GameData.setHp(0, GameData.getMaxHp(0));
                GameData.setMp(0, GameData.getMaxMp(0));
                GameScreen.menu.showTip(StringTable.texts[169], 1);
                blocked = true;
                break;
            }
            blocked = false;
            break;
        case 1:
            if (GameData.fullVersion) {
                blocked = true;
                break;
            }
            blocked = false;
            break;
        case 3:
            if (!GameData.meridiansOpen) {
                GameScreen.menu.showTip(StringTable.texts[165], 1);
                blocked = true;
                break;
            }
            blocked = false;
            break;
        default:
            blocked = false;
            break;
        }
        if (blocked) {
            return;
        }
        // Refreshes the sent-SMS count and the per-slot counters before the remaining check, so
        // phase 2 can reopen the dialog through here with current numbers.
        SmsSender.loadBankMoney();
        loadState();
        GameScreen.menu.resetScroll();
        selectedIndex = stage;
        // A count of 0 means the one allowed purchase is used up. -1 never matches, so unlimited
        // items start at the confirm phase.
        if (remaining[selectedIndex] == 0) {
            phase = 1;
        } else {
            phase = 0;
        }
        // The dialog opens only here, after every check has passed; draw picks it up on its next
        // call.
        actionPending = true;
    }

    // ================================================================
    // Drawing
    // ================================================================

    final void draw()
    {
        // Each purchase phase draws its text and reads keys in the same frame. Most transitions
        // reset the scroll so the next text starts at its top.
        if (actionPending) {
            switch (phase) {
            case 0:
                // The confirm text lists the fee, the SMS count, the price per SMS and how many
                // SMS are still needed. Example: item 1 on channel 0 with one SMS already counted
                // shows 4 yuan, 2 SMS at 2 yuan each, and 2 - 1 = 1 more SMS. With the count at or
                // above the cost it shows 0.
                GameScreen.menu.drawText(GameScreen.graphics,
                        "\t" + messages[selectedIndex] + "\n" +
                        "\n\t" +
                        "信息费" + fees[selectedIndex] + "元，" +
                        "需发送" + getCost(selectedIndex) + "条短信，" +
                        fees[selectedIndex]
                                / getCost(selectedIndex)
                        + "元/条（不含通信费）。是否支付？\n" +
                        "\n\t" +
                        "您已经成功发送过" + SmsSender.getBankMoney() +
                        "条短信。只需再发送" +
                        (SmsSender.getBankMoney() >= getCost(selectedIndex)
                                ? 0 : getCost(selectedIndex) -
                                        SmsSender.getBankMoney()) +
                        "条短信便可支付成功。");
                TextLayout.drawHeaderFooter(GameScreen.graphics, null, "否");
                // The confirm button is only drawn and read once the menu text reports ready.
                if (GameScreen.menu.isReady()) {
                    TextLayout.drawHeaderFooter(GameScreen.graphics, "是", null);
                    if (GameScreen.pressed(0x8000)) {
                        // Sends another SMS while the count is short of the cost. Once the cost is
                        // covered, the item is granted at once without sending.
                        if (getCost(selectedIndex) - SmsSender.getBankMoney() > 0) {
                            // Fallback number and code, each replaced by the matching non-null
                            // value the pay configuration returns.
                            String serverId = "1069000000";
                            String smsCode = "JG";
                            String[] result = new String[2];
                            // Channel 0 looks up by the price per SMS and channel 1 by item id;
                            // any other channel keeps the fallbacks.
                            if (channel == 0) {
                                result = PayConfig.getSmsInfo(
                                        fees[selectedIndex] /
                                                getCost(selectedIndex));
                            } else if (channel == 1) {
                                result = payChannel.getChannelSmsInfo(
                                        ids[selectedIndex], 0x75);
                            }
                            if (result != null) {
                                if (result[1] != null) {
                                    serverId = result[1];
                                }
                                if (result[0] != null) {
                                    smsCode = result[0];
                                }
                            }
                            String smsContent = null;
                            // Fixed fields, the five PayConfig fields and the item's two codes,
                            // separated by spaces. Only channel 0 appends this to the code.
                            String tail = " 117 102 Z600 "
                                    + PayConfig.firstSmsField() + " "
                                    + PayConfig.secondSmsField() + " "
                                    + PayConfig.thirdSmsField() + " "
                                    + PayConfig.fourthSmsField() + " "
                                    + PayConfig.fifthSmsField() + " "
                                    + codes[0][selectedIndex] + " "
                                    + codes[1][selectedIndex] + " "
                                    + "Z600";
                            switch (channel) {
                            case 0:
                                smsContent = smsCode + tail;
                                break;
                            case 1:
                                smsContent = smsCode;
                                break;
                            }
                            // With no content the dialog moves to the failure phase. The break
                            // leaves the phase switch, skipping the scroll reset and the cancel
                            // keys this frame.
                            if (smsContent == null) {
                                phase = 4;
                                break;
                            } else {
                                // Sending runs in the background; phase 2 polls SmsSender until it
                                // finishes.
                                sender.sendAsync(serverId, smsContent, false);
                                phase = 2;
                            }
                        } else {
                            // applyPurchase already sets phase 3 itself; this assignment repeats
                            // it.
                            applyPurchase();
                            phase = 3;
                        }
                        GameScreen.menu.resetScroll();
                        // Leaves the phase switch so the scroll and cancel keys are not read in
                        // the same frame as the confirm.
                        break;
                    }
                }
                if (GameScreen.hasDown(false)) {
                    GameScreen.menu.scrollUp();
                } else if (GameScreen.hasUp(false)) {
                    GameScreen.menu.scrollDown();
                } else if (GameScreen.pressed(0x10000)) {
                    // Declining item 1 sets player state 0, moves to map 14, clears events 0xc9
                    // and 0xdd and runs passGate for 0xc9 before the dialog closes. Declining any
                    // other item only closes it.
                    switch (selectedIndex) {
                    case 1:
                        GameData.setPlayerState(0, 0);
                        GameData.changeMap(0, 14, false);
                        GameData.setEventState(0xc9, 0);
                        GameData.setEventState(0xdd, 0);
                        ScriptRunner.passGate(0xc9, 2);
                        break;
                    }
                    reset();
                }
                break;

            case 1:
                // Reached when remaining is 0 for the item; only the back key leaves it.
                GameScreen.menu.drawText(GameScreen.graphics, "此功能已经开启，不用再次开启。");
                TextLayout.drawHeaderFooter(GameScreen.graphics, null, "返回");
                if (GameScreen.menu.isReady()) {
                    if (GameScreen.pressed(0x10000)) {
                        reset();
                        GameScreen.resetTimers(0);
                    }
                }
                break;

            case 2:
                GameScreen.menu.drawText(GameScreen.graphics, "正在发送请稍候……");
                // Waits for the ready text and for the background send to end, and treats a result
                // of 0 as success. If the count now covers the cost the item is granted; otherwise
                // setStage reloads the count and shows the confirm again. For example, item 1 on
                // channel 0 returns to confirm after the first SMS, showing 1 more.
                if (GameScreen.menu.isReady() && !SmsSender.isSending()) {
                    if (SmsSender.getSendResult() == 0) {
                        if (SmsSender.getBankMoney() >= getCost(selectedIndex)) {
                            applyPurchase();
                        } else {
                            setStage(selectedIndex);
                        }
                    } else {
                        phase = 4;
                        GameScreen.menu.resetScroll();
                    }
                }
                break;

            case 3:
                // Shown after applyPurchase has already saved the game; back closes the dialog.
                GameScreen.menu.drawText(GameScreen.graphics, "支付成功！请您及时保存游戏，祝您游戏愉快。");
                TextLayout.drawHeaderFooter(GameScreen.graphics, null, "返回");
                if (GameScreen.menu.isReady()) {
                    if (GameScreen.pressed(0x10000)) {
                        reset();
                    }
                }
                break;

            case 4:
                GameScreen.menu.drawText(GameScreen.graphics, "支付失败，请重试。");
                if (GameScreen.menu.isReady()) {
                    TextLayout.drawHeaderFooter(GameScreen.graphics, "重试", null);
                    // The retry key mask 0xc020 returns to the confirm phase, which recomputes how
                    // many SMS are still needed.
                    if (GameScreen.pressed(0xc020)) {
                        phase = 0;
                        GameScreen.menu.resetScroll();
                        GameScreen.resetTimers(0);
                    }
                }
                break;

            case 5:
                // Phase 5 closes the dialog at once without drawing anything.
                reset();
                break;
            }
        }

        // The score panel reuses phase. The pairs 0/1, 2/3, 4/5 and 7/8 draw a text, step once to
        // their second value on the first ready frame, and read keys only in that second value.
        // Phases 6 and 10 are waiting screens, and 9 checks the stored best score.
        if (showingScore) {
            switch (phase) {
            case 0:
            case 1:
                String msg = "积分获得条件：\n" +
                        "1.过关杀敌。\n" +
                        "2.完成任务。\n" +
                        "3.使用药品\n" +
                        "您目前获得的积分：" + GameData.getScore() +
                        "分。\n上传积分即可保存至社区并与其他QQ玩家分享。";
                GameScreen.menu.drawText(GameScreen.graphics, msg);
                if (GameScreen.menu.isReady()) {
                    TextLayout.drawHeaderFooter(GameScreen.graphics, "免费上传", "取消");
                    if (phase == 1) {
                        if (GameScreen.pressed(0x8000)) {
                            // Uploads the current score, then phase 6 waits for reply id 3, which
                            // notify handles.
                            sendRequest(GameData.getScore());
                            phase = 6;
                            GameScreen.menu.resetScroll();
                        } else if (GameScreen.pressed(0x10000)) {
                            showingScore = false;
                            GameScreen.menu.resetScroll();
                        }
                    } else {
                        phase++;
                    }
                }
                break;

            case 2:
            case 3:
                msg = "恭喜积分上传成功，您的当前最高分为" +
                        GameData.getScore();
                GameScreen.menu.drawText(GameScreen.graphics, msg);
                if (GameScreen.menu.isReady()) {
                    TextLayout.drawHeaderFooter(GameScreen.graphics, "QQ社区", "返回游戏");
                    if (phase == 3) {
                        if (GameScreen.pressed(0x8000)) {
                            GameScreen.menu.resetScroll();
                            // Both success screens call requestRanks from the confirm key without
                            // leaving the panel.
                            requestRanks();
                        } else if (GameScreen.pressed(0x10000)) {
                            showingScore = false;
                            GameScreen.menu.resetScroll();
                        }
                    } else {
                        phase++;
                    }
                }
                break;

            case 4:
            case 5:
                msg = "积分上传失败请重试。";
                GameScreen.menu.drawText(GameScreen.graphics, msg);
                if (GameScreen.menu.isReady()) {
                    TextLayout.drawHeaderFooter(GameScreen.graphics, "确定", "返回游戏");
                    if (phase == 5) {
                        if (GameScreen.pressed(0x8000)) {
                            // Retry restarts the panel from the score text.
                            phase = 0;
                            GameScreen.menu.resetScroll();
                        } else if (GameScreen.pressed(0x10000)) {
                            showingScore = false;
                            GameScreen.menu.resetScroll();
                        }
                    } else {
                        phase++;
                    }
                }
                break;

            case 6:
                // Waiting screen with its text centred vertically on the 320-pixel screen; notify
                // or the tick timeout moves it on.
                Painter.fillScreen(GameScreen.graphics, 0);
                TextLayout.drawOutlinedText(GameScreen.graphics, "积分上传中……",
                        -1,
                        (320 - BitmapFont.lineHeight) >> 1,
                        0, 0xffffff, 20);
                break;

            case 7:
            case 8:
                msg = "当前积分低于以往最高分，积分上传失败，您的当前最高积分为" + GameData.getBestScore();
                GameScreen.menu.drawText(GameScreen.graphics, msg);
                if (GameScreen.menu.isReady()) {
                    TextLayout.drawHeaderFooter(GameScreen.graphics, "QQ社区", "返回游戏");
                    if (phase == 8) {
                        if (GameScreen.pressed(0x8000)) {
                            GameScreen.menu.resetScroll();
                            requestRanks();
                        } else if (GameScreen.pressed(0x10000)) {
                            showingScore = false;
                            GameScreen.menu.resetScroll();
                        }
                    } else {
                        phase++;
                    }
                }
                break;

            case 9:
                // Reached after reply id 7 succeeds, and stays put while client.a() gives null.
                // Its score is stored as the best. If that beats the current score it is uploaded
                // again and phase 10 waits; otherwise the success text follows. Example: best 500
                // and current 300 re-upload 500, and that reply then leads to phase 7.
                if (client.a() != null) {
                    GameData.setBestScore(client.a().score);
                    if (GameData.getBestScore() > GameData.getScore()) {
                        sendRequest(GameData.getBestScore());
                        phase = 10;
                    } else {
                        phase = 2;
                    }
                }
                break;

            case 10:
                Painter.fillScreen(GameScreen.graphics, 0);
                TextLayout.drawOutlinedText(GameScreen.graphics, "数据更新中……",
                        -1,
                        (320 - BitmapFont.lineHeight) >> 1,
                        0, 0xffffff, 20);
                break;
            }
        }
    }

    final boolean isBusy()
    {
        // True while either the purchase dialog or the score panel is open.
        return actionPending || showingScore;
    }

    final boolean isIdle()
    {
        // Also false on two menu positions: state 5 with title item 3, and state 9 with menu
        // selection 3.
        return !actionPending && !showingScore
                && ((GameScreen.state != 5 || GameScreen.titleItem != 3)
                && (GameScreen.state != 9 || GameScreen.menu.getSelection() != 3));
    }

    // ================================================================
    // Helpers
    // ================================================================

    private static int getCost(int index)
    {
        // Number of SMS the item needs on this run's channel. Item 0 needs 1 on both rows; item 1
        // needs 2 on channel 0 and 1 on channel 1.
        return prices[channel][index];
    }

    private void reset()
    {
        // Closes only the purchase dialog; showingScore and the stored counters are left
        // unchanged.
        phase = 0;
        actionPending = false;
        GameScreen.menu.resetScroll();
        GameScreen.resetTimers(0);
    }

    private void applyPurchase()
    {
        // Item 0 raises the combo level by 3, refills HP and MP, and sets both the player's
        // cooldown and rageTime to 450.
        switch (selectedIndex) {
        case 0:
            GameData.setComboLevel(0, GameData.getComboLevel(0) + 3);
            GameData.setHp(0, GameData.getMaxHp(0));
            GameData.setMp(0, GameData.getMaxMp(0));
            GameScreen.actorsBuffer[GameScreen.playerIndex].cooldown = 450;
            GameData.rageTime = 450;
            break;
        case 1:
            GameData.fullVersion = true;
            break;
        case 2:
            GameData.addGold(10000);
            break;
        case 3:
            // Opens each meridian whose level is below 2 and leaves the higher ones as they are.
            int n = GameData.getMeridianCount(0);
            for (int i = 0; i < n; i++) {
                if (GameData.getMeridianLevel(0, i) < 2) {
                    GameData.openMeridian(0, i);
                }
            }
            break;
        case 4:
            GameData.addGold(50000);
            GameData.addItem(104, 10);
            GameData.addItem(115, 10);
            GameData.addItem(106, 5);
            GameData.addItem(107, 10);
            GameData.addItem(108, 5);
            break;
        }
        // Spends the item's cost from the SMS count and stores the new count, so extra SMS carry
        // over to the next purchase. For example, a count of 3 with a cost of 2 leaves 1.
        SmsSender.reduceBankMoney(getCost(selectedIndex));
        SmsSender.saveBankMoney(SmsSender.getBankMoney());
        // Only limited items count down; -1 stays -1.
        if (remaining[selectedIndex] > 0) {
            remaining[selectedIndex]--;
        }
        GameData.saveGame(GameScreen.saveSlot);
        GameScreen.menu.resetScroll();
        phase = 3;
    }

    public static void saveState()
    {
        // Record layout: the five remaining counts as ints, then fullVersion, bonusUnlocked and
        // giftUnlocked as booleans, 23 bytes in all. loadState must read them in the same order.
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int i;
            for (i = 0; i < remaining.length; i++) {
                dos.writeInt(remaining[i]);
            }
            dos.writeBoolean(GameData.fullVersion);
            dos.writeBoolean(GameData.bonusUnlocked);
            dos.writeBoolean(GameData.giftUnlocked);

            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            GameData.log((Object)
                    new StringBuffer("BUY_")
                    .append(GameData.slotId).append(":").append(e.toString()).toString());
        }
        // Runs even after an exception, in which case data may still be null when it is written.
        GameData.saveRecord(new StringBuffer("BUY_").append(GameData.slotId).toString(), data);
    }

    public static void loadState()
    {
        // Reads back the layout written by saveState. On any exception, such as a missing or short
        // record, the error is logged; values read before the failure stay, and the rest keep what
        // they had.
        try {
            byte[] data = GameData.loadRecord(
                    new StringBuffer("BUY_").append(GameData.slotId).toString());
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data));

            int i;
            for (i = 0; i < remaining.length; i++) {
                remaining[i] = dis.readInt();
            }
            GameData.fullVersion = dis.readBoolean();
            GameData.bonusUnlocked = dis.readBoolean();
            GameData.giftUnlocked = dis.readBoolean();

            dis.close();
        } catch (Exception e) {
            GameData.log((Object)
                    new StringBuffer("BUY_")
                    .append(GameData.slotId).append(":").append(e.toString()).toString());
        }
    }

    final void requestRanks()
    {
        // Passes 1 and 10 to the client. Unlike sendRequest, it starts no pending timeout.
        client.a(1, 10);
    }

    private void sendRequest(int code)
    {
        // Passes the score as the first argument and starts the timeout for reply id 3.
        client.a(code, "", 0, 0, "", "", "");
        setPendingCode(3);
    }

    public final void notify(int id, ResponseInfo info)
    {
        // A null reply, which tick sends on timeout, becomes code -1, so each handled id takes its
        // failure branch.
        int code;
        if (info == null) {
            code = -1;
        } else {
            code = info.getCode();
        }
        switch (id) {
        // Reply 3 is the upload. Success while re-uploading the best score in phase 10 leads to
        // phase 7; otherwise the client is called with 1001 and reply 7 is awaited. Failure shows
        // phase 4.
        case 0x03:
            switch (code) {
            case 0x00:
                if (phase == 10) {
                    phase = 7;
                    setPendingCode(-1000);
                } else {
                    client.a(1001);
                    setPendingCode(7);
                }
                break;
            default:
                phase = 4;
                setPendingCode(-1000);
                break;
            }
            GameScreen.menu.resetScroll();
            break;

        // Reply 7: success moves to phase 9, which compares the best score, and failure moves to
        // phase 4.
        case 0x0007:
            switch (code) {
            case 0x00:
                phase = 9;
                break;
            default:
                phase = 4;
                break;
            }
            setPendingCode(-1000);
            break;

        // Reply 12 carries the ranking text. An empty or one-character message marks the list as
        // empty.
        case 0x0007 + 0x05:
            switch (code) {
            case 0x00:
                String raw = info.getMessage();
                if (raw == null || raw.length() <= 1) {
                    rankStatus = 1;
                } else {
                    // Rows are split on |#| and the last piece is dropped, then each row is split
                    // on | into score and nickname. For example, three pieces give two rows.
                    String[] parts = TextLayout.splitString(raw, "|#|");
                    String[][] list = new String[parts.length - 1][2];
                    for (int i = 0; i < parts.length - 1; i++) {
                        list[i] = TextLayout.splitString(parts[i], "|");
                    }
                    rankings = list; // set once filled: the ranking page may paint it meanwhile
                }
                break;
            default:
                // Failure leaves rankings null, so the page keeps showing the waiting text.
                rankStatus = 0;
                break;
            }
            setPendingCode(-1000);
            break;
        }
    }

    final void openRanking()
    {
        // Calls the client with 2005, waits up to the timeout for reply 12, and switches to state
        // 87. The current state is saved first so the back key can return to it.
        client.a(2005);
        setPendingCode(12);
        rankBack = GameScreen.state;
        GameScreen.state = 87;
    }

    final void drawRanking()
    {
        // Redrawn each frame: title bar, column headings, then either the ranking rows or a status
        // line.
        String status = "";
        Painter.fillScreen(GameScreen.graphics, 0);
        Painter.fillFramedRect(GameScreen.graphics,
                0, 0, 240, 30,
                new int[] { 2059, 16769194, 9387303 });
        TextLayout.drawOutlinedText(GameScreen.graphics, "积分榜单", -1,
                (30 - BitmapFont.lineHeight) >> 1,
                16777098, 6493184, 20);
        TextLayout.drawHeaderFooter(GameScreen.graphics, "QQ社区", "返回");
        Painter.fillFramedRect(GameScreen.graphics,
                0, 30, 240, 265,
                new int[] { 4278645, 14416364, 10542272 });

        final int PREFIX_WIDTH = 4;
        final int CELL_WIDTH = 120;
        final int HEADER_Y = 34;

        Painter.drawString(GameScreen.graphics, "排名", 10158080, PREFIX_WIDTH, HEADER_Y, 20);
        Painter.drawString(GameScreen.graphics, "分数", 10158080, CELL_WIDTH, HEADER_Y, 24);
        Painter.drawString(GameScreen.graphics, "QQ昵称", 10158080,
                CELL_WIDTH
                        + ((CELL_WIDTH - BitmapFont.stringWidth("QQ昵称")) >> 1), HEADER_Y, 20);

        if (rankings != null) {
            // Rows fill the 265-pixel panel less the heading row. With a line height of 14, 265 /
            // 14 = 18, so 17 rows are shown and longer lists are cut.
            int lineHeight = BitmapFont.lineHeight + 2;
            int visibleRows = 265 / lineHeight - 1;
            int displayCount = rankings.length < visibleRows
                    ? rankings.length : visibleRows;

            // The column divider sits just right of the rank heading and runs down past the last
            // shown row.
            int gridX = PREFIX_WIDTH
                    + BitmapFont.stringWidth("排名") + 2;
            int gridBottom = HEADER_Y + (displayCount + 1) * lineHeight;
            Painter.drawLine(GameScreen.graphics, gridX, HEADER_Y, gridX, gridBottom, 14109);

            for (int row = 1; row <= displayCount; row++) {
                Painter.drawLine(GameScreen.graphics, PREFIX_WIDTH, HEADER_Y + row * lineHeight,
                        PREFIX_WIDTH + 232, HEADER_Y + row * lineHeight, 14109);
                // Rank numbers use anchor 24 at the end of the rank heading, and scores use it at
                // x 120. Nicknames are centred by hand in the 120-pixel column to the right.
                Painter.drawString(GameScreen.graphics, row + ".", 0,
                        PREFIX_WIDTH + BitmapFont.stringWidth("排名"),
                        HEADER_Y + 1 + row * lineHeight, 24);
                Painter.drawString(GameScreen.graphics, rankings[row - 1][0], 0,
                        CELL_WIDTH,
                        HEADER_Y + 1 + row * lineHeight, 24);
                Painter.drawString(GameScreen.graphics, rankings[row - 1][1], 0,
                        CELL_WIDTH
                                + ((CELL_WIDTH - BitmapFont.stringWidth(rankings[row - 1][1])) >> 1),
                        HEADER_Y + 1 + row * lineHeight, 20);
            }
        } else {
            // States -1 and 0 show the same waiting text; only 1 shows the empty-list text.
            if (rankStatus == -1) {
                status = "更新中请稍候……";
            } else if (rankStatus == 0) {
                status = "更新中请稍候……";
            } else if (rankStatus == 1) {
                status = "积分榜单暂无用户信息";
            }
            TextLayout.drawOutlinedText(GameScreen.graphics, status, -1,
                    (320 - BitmapFont.lineHeight) >> 1,
                    9387303, 16769194, 20);
        }

        // Confirm asks for the list again while the old rows stay on screen. Back drops the list,
        // sets rankStatus back to -1 and returns to the state saved by openRanking.
        if (GameScreen.pressed(0x8000)) {
            requestRanks();
        } else if (GameScreen.pressed(0x10000)) {
            rankings = null;
            System.gc();
            rankStatus = -1;
            GameScreen.state = rankBack;
        }
    }

    final void openScorePanel()
    {
        // Starts the panel at phase 0, the score text.
        TextLayout.resetScroll(false);
        phase = 0;
        showingScore = true;
    }

    // ================================================================
    // Update screen
    // ================================================================

    final void loadUpdateScreen()
    {
        // Closes the menu, loads the background image and switches to state 86.
        GameScreen.menu.close();
        TextLayout.resetScroll(false);
        background = ResourceLoader.loadImage("/UI/upgame.png");
        GameScreen.state = 86;
    }

    final void drawUpdateScreen()
    {
        // The image is centred in the top 160 pixels, and the text pages through a translucent box
        // below it.
        Painter.fillScreen(GameScreen.graphics, 0);
        Painter.drawImage(GameScreen.graphics, background,
                (240 - background.getWidth()) >> 1,
                (160 - background.getHeight()) >> 1);

        String text = "年度最热血游戏《屠魔三国-无双战纪》重磅出击！剑斧刀最强巨型武器" +
                "换装！三职业切换，大魄力爽快战斗！" +
                "周游中国70多个古地，带你亲历一次真正的三国魔幻历险！" +
                "温馨提示：免费下载（不含通信费）。";
        // Centres a text width of 240 - charWidth. With a charWidth of 12 this gives (240 - 226 +
        // 4) >> 1 = 9.
        int textX = (240 - (238 - BitmapFont.charWidth) + 4) >> 1;
        Painter.fillTranslucentRect(GameScreen.graphics, 0, 160, 240, 136, 0x7f000000);
        TextLayout.drawPage(GameScreen.graphics, text, 15597476,
                textX, 166,
                240 - BitmapFont.charWidth, 128);
        TextLayout.skipToPageEnd();

        // When the page is done, the key mask 0x404 goes back a page; otherwise it skips to the
        // page end.
        if (GameScreen.pressed(0x404)) {
            if (TextLayout.isPageDone()) {
                TextLayout.previousPage();
            } else {
                TextLayout.skipToPageEnd();
            }
        }

        // The last page offers opening the link through openUrl(-2) or leaving to state 0; earlier
        // pages only go forward.
        if (TextLayout.isLastPage()) {
            TextLayout.drawHeaderFooter(GameScreen.graphics, "立即下载", "退出游戏");
            if (GameScreen.pressed(0xc020)) {
                TextLayout.resetScroll(false);
                openUrl(-2);
            }
            if (GameScreen.pressed(0x10000)) {
                TextLayout.resetScroll(false);
                GameScreen.state = 0;
            }
        } else {
            TextLayout.drawHeaderFooter(GameScreen.graphics, "下一页", null);
            if (GameScreen.pressed(0xc920)) {
                TextLayout.nextPage();
            }
        }
    }

    // ================================================================
    // URL
    // ================================================================

    static void openUrl(int code)
    {
        // Code -2 opens the URL from the app's Tj1Url property, and -1 opens the portal address
        // from PayConfig. Any other code does nothing.
        try {
            switch (code) {
            case -2:
                ((MIDlet) cMIDlet.instance).platformRequest(
                        ((MIDlet) cMIDlet.instance).getAppProperty("Tj1Url"));
                break;
            case -1:
                ((MIDlet) cMIDlet.instance).platformRequest(PayConfig.getPortalUrl());
                break;
            }
        } catch (Exception e) {
            // the platform request is optional; failures are ignored
        }
    }

    // ================================================================
    // Pending state
    // ================================================================

    final void tick()
    {
        // Called per frame. While a reply is pending and the game is not paused it counts frames.
        // When elapsed passes 150, on the 152nd counted frame, it replays the pending id to notify
        // with a null reply and clears the wait.
        if (pendingCode != -1000) {
            if (!GameScreen.paused) {
                if (elapsed++ > 150L) {
                    notify(pendingCode, null);
                    pendingCode = -1000;
                }
            }
        }
    }

    private void setPendingCode(int code)
    {
        // Restarts the timeout count for each new wait; passing -1000 ends the wait.
        elapsed = 0L;
        pendingCode = code;
    }
}
