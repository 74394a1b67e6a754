package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Model class used to encapsulate information about the user's account
 */
public final class UserAccount {

    /**
     * Account ID
     */
    private long id;

    /**
     * kind is assigned only by fromBytes and is written back by toBytes.
     */
    private int kind;

    /**
     * User's name
     */
    private String name;

    /**
     * User's nick
     */
    private String nick;

    /**
     * User's phone number (area code + phone number)
     */
    private String phone;

    /**
     * User's CEP (the zip code)
     */
    private String cep;

    /**
     * User's sex, M or F
     */
    private String sex;

    /**
     * User's e-mail
     */
    private String email;

    /**
     * User's city; no form sets it, so it starts empty for toBytes
     */
    private String city = "";

    /**
     * User's password
     */
    private String password;

    /**
     * User's country
     */
    private String country;

    /**
     * Singleton instance
     */
    private static UserAccount instance;

    private String referral;
    
    private int recordId;

    private boolean active;
    
    private String tag;

    /**
     * Retrieves the shared instance, creating an empty one on first use
     */
    public static UserAccount getInstance() {
        // Created on first use. After setInstance(null) the next call builds a fresh empty
        // account.
        if (instance == null) {
            instance = new UserAccount();
        }

        return instance;
    }

    public static void setInstance(UserAccount account) {
        instance = account;
    }

    /**
     * Saves the account in the record store, as the model does
     */
    public static void store(UserAccount account) {
        new AppDataStore().saveUser(account);
    }

    public final String getReferral() {
        return referral;
    }

    public final void setReferral(String referral) {
    	// Null becomes "" here and in the other setters that check it, so those fields can still
    	// be written by toBytes.
    	if (referral != null)
    		this.referral = referral;
    	else
    		this.referral = "";
    }

    public UserAccount() {
        // -1 marks an account with no id yet, and hasId tests for exactly this value.
        id = -1L;
    }

    public final boolean hasId() {
        return id != -1L;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
    	if (name != null)
    		this.name = name;
    	else
    		this.name = "";
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final String getNick() {
        return nick;
    }

    public final void setNick(String nick) {
    	if (nick != null)
    		this.nick = nick;
    	else
    		this.nick = "";
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String phone) {
    	if (phone != null)
    		this.phone = phone;
    	else
    		this.phone = "";
    }

    public final String getCountry() {
        return country;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final String getSex() {
        return sex;
    }

    public final void setSex(String sex) {
    	if (sex != null)
    		this.sex = sex;
    	else
    		this.sex = "";
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String email) {
    	if (email != null)
    		this.email = email;
    	else
    		this.email = "";
    }

    public final String getCep() {
        return cep;
    }

    public final void setCep(String cep) {
    	if (cep != null)
    		this.cep = cep;
    	else
    		this.cep = "";
    }
    
    public final String getCity() {
        return city;
    }

    public final void setCity(String city) {
    	if (city != null)
    		this.city = city;
    	else
    		this.city = "";
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * Retrieves the area code for the user's phone
     */
    public final String getAreaCode() {
        // Phone must have at least two characters: "1133334444" gives "11". On a fresh instance
        // phone is null and this throws.
        return phone.substring(0, 2);
    }
    
    public final int getRecordId() {
		return recordId;
	}

	public final void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public final void setTag(String tag) {
		this.tag = tag;		
	}
	
	/**
	 * This field order is the byte format and must match fromBytes exactly, including email
	 * before sex. writeUTF throws on a null string, so country, password, tag and the other
	 * strings must be set first. referral and recordId are not stored.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(out);
		dOut.writeLong(this.id);
		dOut.writeInt(this.kind);
		dOut.writeUTF(this.name);		
		dOut.writeUTF(this.nick);
		dOut.writeUTF(this.phone);
		dOut.writeUTF(this.cep);
		dOut.writeUTF(this.email);
		dOut.writeUTF(this.sex);
		dOut.writeUTF(this.city);
		dOut.writeUTF(this.country);
		dOut.writeUTF(this.password);
		dOut.writeBoolean(this.active);
		dOut.writeUTF(this.tag);
		dOut.flush();
		return out.toByteArray();
	}
	
	/**
	 * Reads in the same order toBytes writes. Truncated input throws EOFException partway through,
	 * with the earlier fields already overwritten.
	 */
	public final void fromBytes(byte[] b) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(b);		
		DataInputStream dIn = new DataInputStream(in);
		this.id = dIn.readLong();
		this.kind = dIn.readInt();
		this.name = dIn.readUTF();
		this.nick = dIn.readUTF();
		this.phone = dIn.readUTF();
		this.cep = dIn.readUTF();
		this.email = dIn.readUTF();
		this.sex = dIn.readUTF();
		this.city = dIn.readUTF();
		this.country = dIn.readUTF();
		this.password = dIn.readUTF();
		this.active = dIn.readBoolean();
		this.tag = dIn.readUTF();
	}
}
