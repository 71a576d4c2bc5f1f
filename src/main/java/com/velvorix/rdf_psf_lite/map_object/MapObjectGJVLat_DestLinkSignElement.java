/*
 * Holds the values of one sign text entry exactly as passed to its constructor, plus an isEnabled
 * flag.
 */
package com.velvorix.rdf_psf_lite.map_object;

public class MapObjectGJVLat_DestLinkSignElement {
	
	public int signID;
	public int signElementId;
	public int destinationNumber;
	public int entryNumber;
	public char entryType;
	public int textNumber;
	public char textType;
	public String text;
	public String languageCode;
	public char directionCode;
	/**
	 * Starts true for every new element and the constructor never changes it, so an element is
	 * disabled only by a later assignment from outside.
	 */
	public boolean isEnabled = true;
	
	
	public MapObjectGJVLat_DestLinkSignElement(int signID, int signElementId,
			int destinationNumber, int entryNumber, char entryType,
			int textNumber, char textType, String text, String languageCode, char directionCode)
	{
		this.signID = signID;
		this.signElementId = signElementId;
		this.destinationNumber = destinationNumber;
		this.entryNumber = entryNumber;
		this.entryType = entryType;
		this.textNumber = textNumber;
		this.textType = textType;
		this.text = text;
		this.languageCode = languageCode;
		this.directionCode = directionCode;
	}

	
}
