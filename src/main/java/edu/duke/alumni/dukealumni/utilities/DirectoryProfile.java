/*
 * Plain holder for one directory member's text fields, filled through setters and read through
 * getters. It implements Serializable so it can travel in an Intent extra.
 */
package edu.duke.alumni.dukealumni.utilities;

import java.io.Serializable;

/**
 * One member found in the directory; passed to ProfileDetailsActivity inside an Intent.
 */
public class DirectoryProfile implements Serializable {
    /**
     * Every field is a String that stays null until set; any field added later must also be
     * Serializable for the Intent extra to work.
     */
    private String displayName;
    private String email;
    private String location;
    private String industry;
    private String title;
    private String company;
    /**
     * Stored on its own; nothing here derives it from title and company.
     */
    private String positionCompany;
    private String strImgUrl;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getIndustry() { return industry; }
    public void setIndustry(String industry) { this.industry = industry; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getPositionCompany() { return positionCompany; }
    public void setPositionCompany(String positionCompany) { this.positionCompany = positionCompany; }
    public String getStrImgUrl() { return strImgUrl; }
    public void setStrImgUrl(String strImgUrl) { this.strImgUrl = strImgUrl; }
}
