/*
 * Holds the signed-in user's row as a plain bean. The constructor stores all eighteen columns as
 * given, and only six fields have setters: first and last name, institution, e-mail, country and
 * phone number. Those six are the profile fields
 * ConstantsAndUtils.createUpdateExistingUserDataJsonRequest sends. Everything else, including the
 * id, username, uuid and the list of results deleted while offline, stays as read until a new User
 * is built.
 */
package com.calrerio.smart_analysis.model;

/**
 * The signed-in user, as stored in the users table. The constructor takes the columns in the
 * table's order.
 */
public class User {
    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mUsername;
    private String mInstitution;
    private String mEmail;
    private String mPassword;
    private String mCreatedAt;
    private String userIdForMessages;
    private String profilePicturePath;
    private String mCloudUserId;
    private String role;
    /**
     * JSON of the accepted terms and conditions, "{}" when none were accepted yet.
     */
    private String acceptedConditions;
    private String country;
    private String settings;
    /**
     * ConstantsAndUtils puts this in the diagnostics reports and in the requests to the backup
     * service. The other microservice requests use the username instead.
     */
    private String uuid;
    /**
     * Comma-separated backup tokens of the results deleted while offline, "" when none.
     */
    private String deletedResultsWhileOffline;
    private String phoneNumber;

    public User(long mId, String mFirstName, String mLastName, String mUsername, String mInstitution, String mEmail,
                String mPassword, String mCreatedAt, String userIdForMessages, String profilePicturePath,
                String mCloudUserId, String role, String acceptedConditions, String country, String settings,
                String uuid, String deletedResultsWhileOffline, String phoneNumber) {
        this.mId = mId;
        this.mFirstName = mFirstName;
        this.mLastName = mLastName;
        this.mUsername = mUsername;
        this.mInstitution = mInstitution;
        this.mEmail = mEmail;
        this.mPassword = mPassword;
        this.mCreatedAt = mCreatedAt;
        this.userIdForMessages = userIdForMessages;
        this.profilePicturePath = profilePicturePath;
        this.mCloudUserId = mCloudUserId;
        this.role = role;
        this.acceptedConditions = acceptedConditions;
        this.country = country;
        this.settings = settings;
        this.uuid = uuid;
        this.deletedResultsWhileOffline = deletedResultsWhileOffline;
        this.phoneNumber = phoneNumber;
    }

    /**
     * markDeletedResultsOnDbBackupMicroservice passes this id to updateUserDeletedResultsInDb.
     */
    public long getmId() {
        return mId;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getmLastName() {
        return mLastName;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getmUsername() {
        return mUsername;
    }

    public String getmInstitution() {
        return mInstitution;
    }

    public void setmInstitution(String mInstitution) {
        this.mInstitution = mInstitution;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmPassword() {
        return mPassword;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getUserIdForMessages() {
        return userIdForMessages;
    }

    public String getProfilePicturePath() {
        return profilePicturePath;
    }

    public String getmCloudUserId() {
        return mCloudUserId;
    }

    public String getRole() {
        return role;
    }

    /**
     * checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted treats null and "" the same as "{}":
     * no conditions accepted, so no backup sync starts.
     */
    public String getAcceptedConditions() {
        return acceptedConditions;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSettings() {
        return settings;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * markDeletedResultsOnDbBackupMicroservice empties this list only in the database, once the
     * backup service accepts it. This object has no setter and keeps the old tokens, so
     * checkIfSyncDbBackupWithMicroserviceServiceCanBeStarted, called with it, keeps holding the
     * sync back until a fresh User is read.
     */
    public String getDeletedResultsWhileOffline() {
        return deletedResultsWhileOffline;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
