package rentedex.nathanhaze.com.cryptsms;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * One text message. Two messages are equal when they share an address, so a conversation list
 * keeps one row per contact.
 */
public class Sms implements Serializable {
    private String name;
    private String address;
    private String msg;
    private String date;
    private String type;
    private String readState;
    private boolean encrypted;

    /**
     * type and readState are kept as the SMS provider keeps them: type "1" received, "2" sent.
     */
    public Sms(String name, String address, String msg, long date, String type, String readState, boolean encrypted) {
        this.name = name;
        this.address = address;
        this.msg = msg;
        this.date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(date));
        this.type = type;
        this.readState = readState;
        this.encrypted = encrypted;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getMsg() {
        return msg;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReadState() {
        return readState;
    }

    public boolean getEncrypted() {
        return encrypted;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sms && Objects.equals(address, ((Sms) o).address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }
}
