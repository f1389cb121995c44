/*
 * Holds one content record (text fields, tags, custom maps, two dates, four counters and two
 * links) and moves it between three forms: a JSON object, an Android Parcel and these Java fields.
 * The JSON constructor and toJSON share the key constants and convert dates through the shared
 * DateFormat pattern and links through URI strings. Any date or link text that fails to parse
 * becomes null rather than an error. The Parcel constructor must read values in exactly the order
 * writeToParcel writes them, with dates and links as strings and nullable integers through a
 * sentinel. equals and hashCode both cover all twenty data fields.
 */
package com.belmenia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content items displayed in Carnival.
 */
public class ContentItem implements Serializable, Parcelable {
	/**
	 * Key names are shared by the JSON constructor and toJSON, so renaming one changes both how
	 * that field is read and how it is written.
	 */
	protected static final String JSON_KEY_SAILTHRU_ID = "sailthru_id";
	protected static final String JSON_KEY_SAILTHRU_HASH_ID = "sailthru_hash_id";
	protected static final String JSON_KEY_TITLE = "title";
	protected static final String JSON_KEY_SKU = "sku";
	protected static final String JSON_KEY_DESCRIPTION = "description";
	protected static final String JSON_KEY_AUTHOR = "author";
	protected static final String JSON_KEY_SITE_NAME = "site_name";
	protected static final String JSON_KEY_LOCATION = "location";
	protected static final String JSON_KEY_TAGS = "tags";
	protected static final String JSON_KEY_VARS = "vars";
	protected static final String JSON_KEY_EXTRA_FIELDS = "extra_fields";
	protected static final String JSON_KEY_DATE = "date";
	protected static final String JSON_KEY_EXPIRE_DATE = "expire_date";
	protected static final String JSON_KEY_VIEWS = "views";
	protected static final String JSON_KEY_PRICE = "price";
	protected static final String JSON_KEY_PURCHASE_QUANTITY = "purchase_qty";
	protected static final String JSON_KEY_INVENTORY = "inventory";
	protected static final String JSON_KEY_URL = "url";
	protected static final String JSON_KEY_IMAGE = "image";
	protected static final String JSON_KEY_IMAGES = "images";

	/**
	 * Every data field may be null: the JSON constructor leaves a field null when its key is
	 * absent, and the Parcel form carries nulls through null strings and an integer sentinel.
	 */
	private String ID;
	private String hashID;
	private String title;
	private String SKU;
	private String description;
	private String author;
	private String siteName;
	private String location;
	private ArrayList<String> tags;
	private HashMap<String, Object> vars;
	private HashMap<String, Object> extraFields;
	private Date date;
	private Date expireDate;
	private Integer views;
	private Integer price;
	private Integer purchaseQuantity;
	private Integer inventory;
	private URI url;
	private URI image;
	private HashMap<String, Object> images;

	/**
	 * The wrapper is per instance, but the SimpleDateFormat inside DateFormat is static, so every
	 * item parses and formats with one UTC pattern.
	 */
	private DateFormat dateFormat = new DateFormat();
	
	/**
	 * Android uses this CREATOR to rebuild items from a Parcel; createFromParcel delegates to the
	 * Parcel constructor, and newArray only allocates an empty array of the given size.
	 */
	public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
		@Override
		public ContentItem createFromParcel(Parcel in) {
			return new ContentItem(in);
		}
		
		@Override
		public ContentItem[] newArray(int size) {
			return new ContentItem[size];
		}
	};
	
	/**
	 * Leaves every field null; only subclasses and classes in this package can call it.
	 */
	protected ContentItem() {
		super();
	}
	
	/**
	 * Reads eight strings, the tag list, three serialized maps, two dates and two links as
	 * strings, then four ints, matching writeToParcel step for step. Reordering either side shifts
	 * every later value into the wrong field.
	 */
	ContentItem(Parcel in) {
		this.ID = in.readString();
		this.hashID = in.readString();
		this.title = in.readString();
		this.SKU = in.readString();
		this.description = in.readString();
		this.author = in.readString();
		this.siteName = in.readString();
		this.location = in.readString();
		this.tags = in.createStringArrayList();
		this.vars = (HashMap<String, Object>) in.readSerializable();
		this.extraFields = (HashMap<String, Object>) in.readSerializable();
		this.images = (HashMap<String, Object>) in.readSerializable();
		
		// Dates travel as formatted strings, so they are parsed back here, and text that does not
		// parse gives null.
		this.date = safeDate(in.readString());
		this.expireDate = safeDate(in.readString());
		
		// image is read before url because writeToParcel writes image first, unlike the
		// url-then-image order of the JSON constructor.
		this.image = safeURI(in.readString());
		this.url = safeURI(in.readString());
		
		// Each call consumes one int written by writeNullableInteger, so the Integer.MIN_VALUE
		// sentinel comes back as null.
		this.views = readNullableInteger(in);
		this.price = readNullableInteger(in);
		this.purchaseQuantity = readNullableInteger(in);
		this.inventory = readNullableInteger(in);
	}

	/**
	 * Create a new {@link ContentItem} with the provided json object.
	 * @param contentItemJSON containing the content data.
	 */
	protected ContentItem(JSONObject contentItemJSON) {
		super();

		// The JSON is flattened into a map first; each cast below expects the mapped value to
		// already have the target Java type, and a value of another type throws ClassCastException
		// from this constructor.
		HashMap<String, Object> data = JSONMapper.toMap(contentItemJSON);

		this.ID = (String) data.get(JSON_KEY_SAILTHRU_ID);
		this.hashID = (String) data.get(JSON_KEY_SAILTHRU_HASH_ID);
		this.title = (String) data.get(JSON_KEY_TITLE);
		this.SKU = (String) data.get(JSON_KEY_SKU);
		this.description = (String) data.get(JSON_KEY_DESCRIPTION);
		this.author = (String) data.get(JSON_KEY_AUTHOR);
		this.siteName = (String) data.get(JSON_KEY_SITE_NAME);
		this.location = (String) data.get(JSON_KEY_LOCATION);
		// Tags, vars, extra fields and images are assigned from the map as they are, not copied.
		this.tags = (ArrayList<String>) data.get(JSON_KEY_TAGS);
		this.vars = (HashMap<String, Object>) data.get(JSON_KEY_VARS);
		this.extraFields = (HashMap<String, Object>) data.get(JSON_KEY_EXTRA_FIELDS);
		this.images = (HashMap<String, Object>) data.get(JSON_KEY_IMAGES);

		// Dates arrive as text in the DateFormat pattern, milliseconds followed by an offset
		// written as +hh:mm or +hhmm; a missing key or malformed text leaves the field null.
		this.date = safeDate((String) data.get(JSON_KEY_DATE));
		this.expireDate = safeDate((String) data.get(JSON_KEY_EXPIRE_DATE));
		
		// Counters are not parsed here: the map must already hold Integer values or null.
		this.views = (Integer) data.get(JSON_KEY_VIEWS);
		this.price = (Integer) data.get(JSON_KEY_PRICE);
		this.purchaseQuantity = (Integer) data.get(JSON_KEY_PURCHASE_QUANTITY);
		this.inventory = (Integer) data.get(JSON_KEY_INVENTORY);
		
		// Links are kept as URI; text that is not valid URI syntax becomes null instead of failing
		// the whole item.
		this.url = safeURI((String) data.get(JSON_KEY_URL));
		this.image = safeURI((String) data.get(JSON_KEY_IMAGE));
	}

	/**
	 * Get the ContentItem id.
	 * @return content item id.
     */
	public String getID() {
		return ID;
	}

	/**
	 * Get ContentItem hash id.
	 * @return content item hash id.
     */
	public String getHashID() {
		return hashID;
	}

	/**
	 * Get the ContentItem title.
	 * @return content item title.
     */
	public String getTitle() {
		return title;
	}

	/**
	 * Get the ContentItem Description.
	 * @return content item description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the ContentItem Views count.
	 * @return content item views count.
	 */
	public Integer getViews() {
		return views;
	}

	/**
	 * Get the ContentItem URI.
	 * @return ContentItem URI.
     */
	public URI getUrl() {
		return url;
	}

	/**
	 * Get the ContentItem Image URI.
	 * @return ContentItem Image URI.
     */
	public URI getImage() {
		return image;
	}

	/**
	 * Get the ContentItem images.
	 * @return content item images.
	 */
	public HashMap<String, Object> getImages() {
		return images;
	}

	/**
	 * Get ContentItem Create Date.
	 * @return content item create date.
     */
	public Date getDate() {
		return date;
	}

	/**
	 * Get ContentItem Expiration Date.
	 * @return ContentItem expire date.
     */
	public Date getExpireDate() {
		return expireDate;
	}
	
	/**
	 * Get the tags associated to the ContentItem.
	 * @return the content item tags
	 */
	public ArrayList<String> getTags() {
		// Returns the stored list itself, so a caller that modifies it also changes this item's
		// equals, hashCode and serialized forms.
		return tags;
	}

	/**
	 * Get the Content Item defined key value pairs
	 * @return the content item custom vars
     */
	public HashMap<String, Object> getVars() {
		return vars;
	}

	/**
	 * Get the ContentItem key value pairs holding extra fields
	 * @return content item extra fields
     */
	public HashMap<String, Object> getExtraFields() {
		return extraFields;
    }

	/**
	 * Get the ContentItem author name.
	 * @return content item author name
     */
	public String getAuthor() {
		return author;
	}

	/**
	 * Get the ContentItem location.
	 * @return content item location
     */
	public String getLocation() {
		return location;
	}

	/**
	 * Get the ContentItem SKU.
	 * @return content item SKU
	 */
	public String getSKU() {
		return SKU;
	}

	/**
	 * Get the ContentItem inventory value.
	 * @return content item inventory.
     */
	public Integer getInventory() {
		return inventory;
	}

	/**
	 * Get the ContentItem site name.
	 * @return content item site name.
     */
	public String getSiteName() {
		return siteName;
	}

	/**
	 * Get the ContentItem price.
	 * @return content item price.
     */
	public Integer getPrice() {
		return price;
	}

	/**
	 * Get the ContentItem purchase quantity.
	 * @return content item purchase quantity.
     */
	public Integer getPurchaseQuantity() {
		return purchaseQuantity;
	}
	
	/**
	 * Null in gives null out, and a URISyntaxException is swallowed and also gives null, so
	 * callers cannot tell a missing link from a malformed one. For example, "a b" contains a
	 * space, fails URI syntax and yields null.
	 */
	private URI safeURI(String urlString) {
		if (urlString == null) return null;
		
		try {
			return new URI(urlString);
		} catch (URISyntaxException e) {
			//Fail Silently
		}
		
		return null;
	}
	
	/**
	 * Catches every Exception, not only ParseException: DateFormat.parse reads the character at
	 * length minus 3, so an empty string throws StringIndexOutOfBoundsException, which also ends
	 * as null.
	 */
	private Date safeDate(String dateString) {
		if (dateString == null) return null;
		
		Date date = null;
		try {
			date = dateFormat.parse(dateString);
		} catch (Exception e) {
			// Fail silently
		}
		
		return date;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain
	 * ContentItem. It then compares all twenty fields with null-safe equality, where two nulls
	 * count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContentItem that = (ContentItem) o;

		if (getID() != null ? !getID().equals(that.getID()) : that.getID() != null) return false;
		if (getHashID() != null ? !getHashID().equals(that.getHashID()) : that.getHashID() != null)
			return false;
		if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null)
			return false;
		if (getSKU() != null ? !getSKU().equals(that.getSKU()) : that.getSKU() != null)
			return false;
		if (getDescription() != null ? !getDescription().equals(that.getDescription())
				: that.getDescription() != null) return false;
		if (getAuthor() != null ? !getAuthor().equals(that.getAuthor()) : that.getAuthor() != null)
			return false;
		if (getSiteName() != null ? !getSiteName().equals(that.getSiteName())
				: that.getSiteName() != null) return false;
		if (getLocation() != null ? !getLocation().equals(that.getLocation())
				: that.getLocation() != null) return false;
		if (getTags() != null ? !getTags().equals(that.getTags()) : that.getTags() != null)
			return false;
		if (getVars() != null ? !getVars().equals(that.getVars()) : that.getVars() != null)
			return false;
		if (getExtraFields() != null ? !getExtraFields().equals(that.getExtraFields())
				: that.getExtraFields() != null) return false;
		if (getDate() != null ? !getDate().equals(that.getDate()) : that.getDate() != null)
			return false;
		if (getExpireDate() != null ? !getExpireDate().equals(that.getExpireDate())
				: that.getExpireDate() != null) return false;
		if (getViews() != null ? !getViews().equals(that.getViews()) : that.getViews() != null)
			return false;
		if (getPrice() != null ? !getPrice().equals(that.getPrice()) : that.getPrice() != null)
			return false;
		if (getPurchaseQuantity() != null ? !getPurchaseQuantity().equals(that.getPurchaseQuantity())
				: that.getPurchaseQuantity() != null) return false;
		if (getInventory() != null ? !getInventory().equals(that.getInventory())
				: that.getInventory() != null) return false;
		if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null)
			return false;
		if (getImage() != null ? !getImage().equals(that.getImage()) : that.getImage() != null)
			return false;
		// The last field returns its comparison directly instead of another early false.
		return getImages() != null ? getImages().equals(that.getImages())
				: that.getImages() == null;

	}

	/**
	 * Folds the same twenty fields as equals with the usual multiply-by-31 step, and a null field
	 * adds 0, so equal items hash equally. Example: with only ID set, the result is ID.hashCode()
	 * times 31 to the power 19, wrapped to int.
	 */
	@Override
	public int hashCode() {
		int result = getID() != null ? getID().hashCode() : 0;
		result = 31 * result + (getHashID() != null ? getHashID().hashCode() : 0);
		result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
		result = 31 * result + (getSKU() != null ? getSKU().hashCode() : 0);
		result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
		result = 31 * result + (getAuthor() != null ? getAuthor().hashCode() : 0);
		result = 31 * result + (getSiteName() != null ? getSiteName().hashCode() : 0);
		result = 31 * result + (getLocation() != null ? getLocation().hashCode() : 0);
		result = 31 * result + (getTags() != null ? getTags().hashCode() : 0);
		result = 31 * result + (getVars() != null ? getVars().hashCode() : 0);
		result = 31 * result + (getExtraFields() != null ? getExtraFields().hashCode() : 0);
		result = 31 * result + (getDate() != null ? getDate().hashCode() : 0);
		result = 31 * result + (getExpireDate() != null ? getExpireDate().hashCode() : 0);
		result = 31 * result + (getViews() != null ? getViews().hashCode() : 0);
		result = 31 * result + (getPrice() != null ? getPrice().hashCode() : 0);
		result = 31 * result + (getPurchaseQuantity() != null ? getPurchaseQuantity().hashCode() : 0);
		result = 31 * result + (getInventory() != null ? getInventory().hashCode() : 0);
		result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
		result = 31 * result + (getImage() != null ? getImage().hashCode() : 0);
		result = 31 * result + (getImages() != null ? getImages().hashCode() : 0);
		return result;
	}

	/**
	 * Quotes only the text fields; collections, dates, numbers and links are printed bare, and
	 * null values print as the word null.
	 */
	@Override
	public String toString() {
		return "ContentItem{" +
				"ID = '" + ID + '\'' +
				", hashID = '" + hashID + '\'' +
				", title = '" + title + '\'' +
				", SKU = '" + SKU + '\'' +
				", description = '" + description + '\'' +
				", author = '" + author + '\'' +
				", siteName = '" + siteName + '\'' +
				", location = '" + location + '\'' +
				", tags = " + tags +
				", vars = " + vars +
				", extraFields = " + extraFields +
				", date = "+ date +
				", expireDate = " + expireDate +
				", views = " + views +
				", price = " + price +
				", purchaseQuantity = " + purchaseQuantity +
				", inventory = " + inventory +
				", url = " + url +
				", image = " + image +
				", images = " + images +
				'}';
	}

	/**
	 * Convert the ContentItem model into JSON object.
	 * @return JSONObject model.
     */
	public JSONObject toJSON(){
		// org.json's put with a null value removes the key, so null fields are absent from the
		// result rather than written as JSON null.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(JSON_KEY_SAILTHRU_ID, ID);
			jsonObject.put(JSON_KEY_SAILTHRU_HASH_ID, hashID);
			jsonObject.put(JSON_KEY_TITLE, title);
			jsonObject.put(JSON_KEY_SKU, SKU);
			jsonObject.put(JSON_KEY_DESCRIPTION, description);
			jsonObject.put(JSON_KEY_AUTHOR, author);
			jsonObject.put(JSON_KEY_SITE_NAME, siteName);
			jsonObject.put(JSON_KEY_LOCATION, location);
			jsonObject.put(JSON_KEY_TAGS, tags);
			jsonObject.put(JSON_KEY_VARS, vars);
			jsonObject.put(JSON_KEY_EXTRA_FIELDS, extraFields);
			jsonObject.put(JSON_KEY_IMAGES, images);

			// Dates go through the same DateFormat the constructor parses with. In UTC the pattern
			// prints an offset of +0000, which has no colon at length minus 3, so parse reads it
			// back unchanged.
			jsonObject.put(JSON_KEY_DATE, date == null ?
					null : dateFormat.format(date));
			jsonObject.put(JSON_KEY_EXPIRE_DATE, expireDate == null ?
					null : dateFormat.format(expireDate));

			jsonObject.put(JSON_KEY_VIEWS, views);
			jsonObject.put(JSON_KEY_PRICE, price);
			jsonObject.put(JSON_KEY_PURCHASE_QUANTITY, purchaseQuantity);
			jsonObject.put(JSON_KEY_INVENTORY, inventory);

			jsonObject.put(JSON_KEY_URL, url == null ? null : url.toString());
			jsonObject.put(JSON_KEY_IMAGE, image == null ? null : image.toString());
		} catch (JSONException e) {
			Carnival.getLogger().e(ContentItem.class.getSimpleName(), 
					"Error building json: " + e.getLocalizedMessage());
		}

		return jsonObject;
	}


	/**
	 * Returns 0 because the parcel carries only strings, lists, serialized maps and ints, no file
	 * descriptors; final keeps subclasses from changing it.
	 */
	@Override
	public final int describeContents() {
		return 0;
	}

	/**
	 * The Parcel constructor reads these back position by position, so any field added here must
	 * be read at the same position there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ID);
		dest.writeString(this.hashID);
		dest.writeString(this.title);
		dest.writeString(this.SKU);
		dest.writeString(this.description);
		dest.writeString(this.author);
		dest.writeString(this.siteName);
		dest.writeString(this.location);
		dest.writeStringList(this.tags);
		dest.writeSerializable(this.vars);
		dest.writeSerializable(this.extraFields);
		dest.writeSerializable(this.images);
		
		writeDate(dest, date);
		writeDate(dest, expireDate);
		writeLink(dest, image);
		writeLink(dest, url);
		
		writeNullableInteger(dest, views);
		writeNullableInteger(dest, price);
		writeNullableInteger(dest, purchaseQuantity);
		writeNullableInteger(dest, inventory);
	}
	
	/**
	 * A missing date is written as a null string, which safeDate in the Parcel constructor turns
	 * back into null.
	 */
	private void writeDate(Parcel dest, Date date) {
		String stringDate = date == null ? null : dateFormat.format(date);
		dest.writeString(stringDate);
	}
	
	/**
	 * Links travel as their string form and are parsed back by safeURI, with null written for a
	 * missing link.
	 */
	private void writeLink(Parcel dest, URI link) {
		String stringLink = link == null ? null : link.toString();
		dest.writeString(stringLink);
	}
	
	// Integer.MIN_VALUE marks a null value in the parcel
	private void writeNullableInteger(Parcel dest, Integer integer) {
		final int nullValue = Integer.MIN_VALUE;
		// Example: null is written as -2147483648 and 42 as 42; readNullableInteger maps
		// -2147483648 back to null.
		int value = (integer == null) ? nullValue : integer;
		dest.writeInt(value);
	}
	
	/**
	 * Consumes exactly one int per call, so it must be called once per field, in write order.
	 */
	private Integer readNullableInteger(Parcel in) {
		final int nullValue = Integer.MIN_VALUE;
		int value = in.readInt();
		return value == nullValue ? null : value;
	}
}
