/*
 * Copies the profile fields of a backend user into plain fields so Gson can serialize them. The
 * custom fields come from the "Name", "AcceptTerms" and "NewsLetter" keys.
 */
package com.cymeria.mydolphin.model.userjson;

import com.parse.ParseUser;

/**
 * The registered backend user as stored (through Gson) in the "parse_user" preference.
 */
public class UserJSON {

    private String objectId;
    private String username;
    private String email;
    private String name;
    private boolean acceptTerms;
    private boolean newsLetter;

    /**
     * A snapshot; later changes to the backend user are not reflected here.
     */
    public UserJSON(ParseUser user) {
        objectId = user.getObjectId();
        username = user.getUsername();
        email = user.getEmail();
        name = user.getString("Name");
        acceptTerms = user.getBoolean("AcceptTerms");
        newsLetter = user.getBoolean("NewsLetter");
    }
}
