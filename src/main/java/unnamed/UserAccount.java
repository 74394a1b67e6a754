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
     * User's first name
     */
    private String firstName;

    /**
     * User's last name
     */
    private String lastName;

    /**
     * User's phone number (area code + phone number)
     */
    private String phone;

    /**
     * User's zip code (ZIP CODE)
     */
    private String zip;

    /**
     * User's street
     */
    private String street;

    /**
     * User's address
     */
    private String address;

    /**
     * User's city; no form sets it, so it starts empty for toBytes
     */
    private String city = "";

    /**
     * User's region
     */
    private String region;

    /**
     * User's country
     */
    private String country;

    /**
     * Singleton instance
     */
    private static UserAccount instance;

    private String label;
    
    private int level;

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

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
    	// Null becomes "" here and in the other setters that check it, so those fields can still
    	// be written by toBytes.
    	if (label != null)
    		this.label = label;
    	else
    		this.label = "";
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

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
    	if (firstName != null)
    		this.firstName = firstName;
    	else
    		this.firstName = "";
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
    	if (lastName != null)
    		this.lastName = lastName;
    	else
    		this.lastName = "";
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

    public final String getStreet() {
        return street;
    }

    public final void setStreet(String street) {
    	if (street != null)
    		this.street = street;
    	else
    		this.street = "";
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
    	if (address != null)
    		this.address = address;
    	else
    		this.address = "";
    }

    public final String getZip() {
        return zip;
    }

    public final void setZip(String zip) {
    	if (zip != null)
    		this.zip = zip;
    	else
    		this.zip = "";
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

    public final String getRegion() {
        return region;
    }

    public final void setRegion(String region) {
        this.region = region;
    }

    /**
     * Retrieves the area code for the user's phone
     */
    public final String getAreaCode() {
        // Phone must have at least two characters: "1133334444" gives "11". On a fresh instance
        // phone is null and this throws.
        return phone.substring(0, 2);
    }
    
    public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void setTag(String tag) {
		this.tag = tag;		
	}
	
	/**
	 * This field order is the byte format and must match fromBytes exactly, including address
	 * before street. writeUTF throws on a null string, so country, region, tag and the other
	 * strings must be set first. label and level are not stored.
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(out);
		dOut.writeLong(this.id);
		dOut.writeInt(this.kind);
		dOut.writeUTF(this.firstName);		
		dOut.writeUTF(this.lastName);
		dOut.writeUTF(this.phone);
		dOut.writeUTF(this.zip);
		dOut.writeUTF(this.address);
		dOut.writeUTF(this.street);
		dOut.writeUTF(this.city);
		dOut.writeUTF(this.country);
		dOut.writeUTF(this.region);
		dOut.writeBoolean(this.active);
		dOut.writeUTF(this.tag);
		dOut.flush();
		byte[] b = out.toByteArray();
		return b;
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
		this.firstName = dIn.readUTF();
		this.lastName = dIn.readUTF();
		this.phone = dIn.readUTF();
		this.zip = dIn.readUTF();
		this.address = dIn.readUTF();
		this.street = dIn.readUTF();
		this.city = dIn.readUTF();
		this.country = dIn.readUTF();
		this.region = dIn.readUTF();
		this.active = dIn.readBoolean();
		this.tag = dIn.readUTF();
	}
}
