/*
 * Plain data record for one question; every field is a public String or String array, with no
 * logic.
 */
package com.elvivik.Meckano;

public class Question {
    public String atStart;
    public String companyId;
    public String customId;
    public String[] departments;
    public String disabled;
    public String id;
    public String parentId;
    public String question;
    public String required;
    public String[] selections;
    public String type;
    public String[] users;

}
