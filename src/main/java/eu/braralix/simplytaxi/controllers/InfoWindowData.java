package eu.braralix.simplytaxi.controllers;

import android.graphics.Bitmap;

/**
 * What a driver marker's info window shows; MapActivity sets it as the marker's tag.
 */
public class InfoWindowData {

    private String actualisation;
    /**
     * The driver's photo, or "" when there is none.
     */
    private String imageUrl = "";
    /**
     * The default image until the photo from imageUrl is loaded, then the photo.
     */
    private Bitmap image;
    private boolean imageLoaded;
    private String call;
    private String transport;
    private String immat;

    public String getActualisation() {
        return actualisation;
    }

    public void setActualisation(String actualisation) {
        this.actualisation = actualisation;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * A new URL means its photo still has to be loaded.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        this.imageLoaded = false;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * True once the photo from imageUrl is in image.
     */
    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

    public String getCall() {
        return call;
    }

    public void setCall(String call) {
        this.call = call;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getImmat() {
        return immat;
    }

    public void setImmat(String immat) {
        this.immat = immat;
    }
}
