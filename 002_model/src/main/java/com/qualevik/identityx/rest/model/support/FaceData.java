package com.qualevik.identityx.rest.model.support;

/**
 * Face Data
 *
 */
public class FaceData {

	/**
	  The image type of the data.
	 */
    protected ImageType imageType;

	/**
	  The face data.
	 */
    protected DataHolder sensitiveData;

	/**
	  Return the image type of the face data.
	  
	  @return the image type.
	 */
    public ImageType getImageType() {
        // The fields are protected, so subclasses such as FailedFaceData can assign them without
        // the setters.
        return imageType;
    }

	/**
	  Set the image type of the data.
	  
	  @param value the image type.
	 */
    public void setImageType(ImageType value) {
        this.imageType = value;
    }

	/**
	  Get the face data.
	  
	  @return the face data.
	 */
    public DataHolder getSensitiveData() {
        // Returns the held DataHolder itself, so changes made through it affect this object.
        return sensitiveData;
    }

	/**
	  Set the face data.
	  
	  @param value the face data.
	 */
    public void setSensitiveData(DataHolder value) {
        this.sensitiveData = value;
    }

}
