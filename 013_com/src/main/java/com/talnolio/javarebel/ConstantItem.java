package com.talnolio.javarebel;

/**
 * Hashed entry in a chained table (via next). hashValue only narrows the search, and isEqualTo
 * decides.
 */
final class ConstantItem {
	/**
	 * Type of the constant pool item.
	 */
	int type;

	/**
	 * Value of the item, if it has an integer type.
	 */
	int intValue;

	/**
	 * Value of the item, if it has a long type.
	 */
	long longValue;

	/**
	 * First part of the constant item value, if it has a String type.
	 */
	String stringValue;

	/**
	 * Second part of the constant item value, if it has a String type.
	 */
	String name;

	/**
	 * Third part of the constant item value, if it has a String type.
	 */
	String desc;

	/**
	 * Index of the item in the constant pool.
	 */
	int index;

	/**
	 * Hashcode of this constant pool item.
	 */
	int hashValue;

	/**
	 * Link to another constant pool item, used for collisions.
	 */
	ConstantItem next;

	/**
	 * Constructs a new ConstantItem.
	 */
	ConstantItem() {
	}

	/**
	 * Constructs a new ConstantItem as a copy of the given one.
	 */
	ConstantItem(int index, ConstantItem i) {
		// The copy keeps the hash but not next, so it belongs to no chain.
		this.index = index;
		this.type = i.type;
		this.intValue = i.intValue;
		this.longValue = i.longValue;
		this.stringValue = i.stringValue;
		this.name = i.name;
		this.desc = i.desc;
		this.hashValue = i.hashValue;
	}

	/**
	 * Sets the item to an INTEGER type.
	 * @param value
	 */
	void setIntValue(int value) {
		this.type = 3;
		this.intValue = value;
		// The mask keeps the hash non-negative even on overflow. For example, type 3 with
		// Integer.MAX_VALUE wraps to negative, and the mask gives 2.
		this.hashValue = 0x7FFFFFFF & (type + value);
	}

	/**
	 * Sets the item to a LONG type.
	 * @param value
	 */
	void setLongValue(long value) {
		this.type = 5;
		this.longValue = value;
		this.hashValue = 0x7FFFFFFF & (type + (int) value);
	}

	/**
	 * Sets the item to a float type.
	 * @param value
	 */
	void setFloatValue(float value) {
		this.type = 4;
		// Raw bits are stored, so isEqualTo treats 0.0 and -0.0 as different.
		this.intValue = Float.floatToRawIntBits(value);
		this.hashValue = 0x7FFFFFFF & (type + (int) value);
	}

	/**
	 * Sets the item to a DOUBLE type.
	 * @param value
	 */
	void setDoubleValue(double value) {
		this.type = 6;
		this.longValue = Double.doubleToRawLongBits(value);
		this.hashValue = 0x7FFFFFFF & (type + (int) value);
	}

	/**
	 * Sets the item to a String type.
	 * @param type
	 * @param value1
	 * @param value2
	 * @param value3
	 */
	void setValues(int type, String value1, String value2, String value3) {
		this.type = type;
		this.stringValue = value1;
		this.name = value2;
		this.desc = value3;

		// Just create a soft-hash for the constant, to look up
		// quickly in the map. During actual comparison, use
		// value ranges and string values for real-checking
		switch (type) {
			case 1:
			case 7:
			case 8:
			case 13:
				// Types 1, 7, 8 and 13 hash value1 only. Other types need non-null value2, and the
				// default case also needs value3.
				hashValue = type + value1.hashCode();
				break;
			case 12:
				hashValue = type + value1.hashCode() * value2.hashCode();
				break;
			default:
				hashValue = type + value1.hashCode() * value2.hashCode() * value3.hashCode();
		}

		// Force positive
		hashValue = 0x7FFFFFFF & hashValue;
	}

	/**
	 * Determines wheteher two constant pool items are equal.
	 */
	boolean isEqualTo(ConstantItem cpi) {
		// To improve speed of map, we use the
		// string values and value ranges for realiable
		// checking. to support collisions of the hashcode.
		if (cpi.type != type) return false;

		switch (type) {
			case 3:
			case 4:
				return cpi.intValue == intValue;

			case 5:
			case 6:
			case 15:
				return cpi.longValue == longValue;
			case 1:
			case 7:
			case 8:
			case 13:
				// cpi.stringValue must be non-null for string-typed items.
				return cpi.stringValue.equals(stringValue);
			case 12:
				return cpi.stringValue.equals(stringValue) && cpi.name.equals(name);
			case 14:
				return cpi.intValue == intValue && cpi.stringValue.equals(stringValue);
			default:
				return cpi.stringValue.equals(stringValue) && cpi.name.equals(name) && cpi.desc.equals(desc);
		}
	}
}
