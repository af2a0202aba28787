/*
 * Runs one text-message job at a time on a background thread and keeps a persistent counter.
 * sendAsync stores the recipient and body in static fields and starts a thread whose run calls
 * sendSms, records its status code and clears sending; callers poll isSending and then read
 * getSendResult. Each job that ends with reporting on increments bankMoney and writes it as a
 * four-byte int to record 1 of the RMS store "MessBank", which loadBankMoney reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信工具类。
 * 通过J2ME WMA打开到指定号码的短信连接并构造短信，
 * 每次成功时递增计数，并将该计数持久化到设备RMS记录存储中。
 */
public final class SmsSender implements Runnable {
    private static String recipient;
    private static String content;
    /**
     * True from sendAsync until run finishes; while it is set, further sendAsync calls are
     * ignored.
     */
    public static boolean sending = false;
    /**
     * 0 when the job finished with reporting on, 1 when reporting is off or permission is refused,
     * 2 after an I/O error.
     */
    private static int sendResult;
    private static int bankMoney = 0;
    private static boolean sendReport;

    public final void sendAsync(String phoneNumber, String message, boolean queueModify) {
        if (!sending) {
            // Reset to true on every start, so a setSendReport(false) made before this call has no
            // effect on this job.
            sendReport = true;
            sending = true;
            recipient = phoneNumber;
            content = message;
            new Thread(this).start();
        }
    }

    public static void setSendReport(boolean value) {
        sendReport = value;
    }

    public static int getBankMoney() {
        return bankMoney;
    }

    public static void reduceBankMoney(int amount) {
        // Changes only the in-memory count; it is written back on the next saveBankMoney, and
        // nothing stops it going below zero.
        bankMoney -= amount;
    }

    public final void run() {
        // The status is stored before sending is cleared, so a caller that sees sending false
        // reads this job's result.
        sendResult = sendSms(recipient, content);
        sending = false;
    }

    public static boolean isSending() {
        return sending;
    }

    public static int getSendResult() {
        return sendResult;
    }

    private static byte sendSms(String phoneNumber, String message) {
        // Stays 2 if an IOException is thrown before status is reassigned.
        int status = 2;
        Connection connection = null;
        try {
            // For this one number no connection is opened, yet the counting below still runs.
            if (!phoneNumber.equals("13800000000")) {
                String destination = new StringBuffer().append("sms://").append(phoneNumber).toString();
                connection = (MessageConnection) Connector.open(destination);
                TextMessage textMessage = (TextMessage) ((MessageConnection) connection).newMessage("text");
                textMessage.setAddress(destination);
                textMessage.setPayloadText(message);
            }
            // saveBankMoney catches its own errors, so the increment stands in memory even if the
            // store write fails.
            if (sendReport) {
                bankMoney++;
                saveBankMoney(bankMoney);
                status = 0;
            } else {
                status = 1;
            }
        } catch (SecurityException e) {
            status = 1;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the connection on every path, including the
            // SecurityException one.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        return (byte) status;
    }

    public static void loadBankMoney() {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            // Opening with create set makes an empty store on first use, in which case bankMoney
            // keeps its current value; errors are swallowed.
            RecordStore recordStore = RecordStore.openRecordStore("MessBank", true);
            if (recordStore.getNumRecords() > 0) {
                // The counter lives in record id 1, the id the first addRecord in saveBankMoney
                // receives in a new store.
                byte[] data = recordStore.getRecord(1);
                byteStream = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(byteStream);
                bankMoney = dataStream.readInt();
                byteStream.close();
                dataStream.close();
                recordStore.closeRecordStore();
                recordStore = null;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // ignored
        }
    }

    public static void saveBankMoney(int amount) {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(amount);
            byte[] data = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
            byteStream = null;
            dataStream = null;
            RecordStore recordStore = RecordStore.openRecordStore("MessBank", true);
            // Overwrites record 1 once the store holds any record, otherwise adds the first one,
            // so the store keeps a single int record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("saveBankMoney:").append(e.toString()).toString());
        }
    }
}
