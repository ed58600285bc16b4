/*
 * Holds one staff member's profile: name, role, description, lists of phone numbers and emails, a
 * CV with URL, file name and size, and a photo with full and preview URLs. There is no explicit
 * constructor, so every field is null until its setter runs. All URLs are stored exactly as given
 * with no host prefix, and the CV size is kept as text.
 */
package it.torletra.taranto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Lawyer implements Serializable {

    private static final long serialVersionUID = 4654152L;

    private String name, role, cv_file_name, description, curriculum_url, curriculum_file_size, photo_url, photo_preview_url;
    /**
     * Both lists are stored and returned by reference, so edits made through getEmails or
     * getPhones change this object.
     */
    private ArrayList<String> phones, emails;

    public void setName(String pName) { this.name = pName; }
    public void setRole(String pRole) { this.role = pRole ; }
    public void setEmails(ArrayList<String> pEmails) { this.emails = pEmails; }
    public void setPhones(ArrayList<String> pPhones) { this.phones = pPhones; }
    public void setDescription(String pDescription) { this.description = pDescription; }
    public void setCVurl(String pCVurl) { this.curriculum_url = pCVurl; }
    public void setCVsize (String pCVsize) { this.curriculum_file_size = pCVsize; }
    public void setPhotoUrl(String pPhotoUrl) { this.photo_url = pPhotoUrl; }
    public void setPhotoPreviewUrl(String pPhotoPreviewUrl) { this.photo_preview_url = pPhotoPreviewUrl; }
    public void setCVFileName(String pName) { this.cv_file_name = pName; }

    public String getName() { return this.name; }
    public String getRole() { return this.role; }
    public ArrayList<String> getEmails() { return this.emails; }
    public ArrayList<String> getPhones() { return this.phones; }
    public String getDescription() { return this.description; }
    public String getCVurl() { return this.curriculum_url; }
    public String getCVsize() { return this.curriculum_file_size; }
    public String getPhotoUrl() { return this.photo_url; }
    public String getPhotoPreviewUrl() { return this.photo_preview_url; }
    public String getCVFileName() {return this.cv_file_name;}
}
