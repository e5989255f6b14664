/*
 * Holds three path strings and decodes the image or thumbnail file on demand through
 * ImageUtil.decode, returning a new 8-bit gray image on each call with no enhancement.
 */
package gov.nih.ncgc.imaging;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MolDevImage {
    
    String repo;
    String imagePath;
    String thumbPath;
    
    public MolDevImage() {
        
    }
    
    public MolDevImage(String repo, String imagePath, String thumbPath) {
        this.repo = repo;
        this.imagePath = imagePath;
        this.thumbPath = thumbPath;
    }
    
    public String getRepo() {
        return repo;
    }
    
    public void setRepo(String repo) {
        this.repo = repo;
    }
    
    public String getImagePath() {
        return imagePath;
    }
    
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    
    public String getThumbPath() {
        return thumbPath;
    }
    
    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
    
    /**
     * imagePath is used as given, resolved against the working directory when relative; repo plays
     * no part, and a null path makes new File throw NullPointerException.
     */
    public BufferedImage getImage() throws IOException {
        return ImageUtil.decode(new File(imagePath));
    }
    
    public BufferedImage getThumbnail() throws IOException {
        return ImageUtil.decode(new File(thumbPath));
    }
}
