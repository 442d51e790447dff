/*
 * Holds one employee's profile and session values. They come from a server JSON object through the
 * JSONObject constructor, or from Android SharedPreferences through retrieve, and save writes them
 * back to preferences. The constructor reads session and permission values from the top level of
 * the object and personal details from its nested details object. It then parses an optional
 * employeesList array by calling itself on each element, so the result can be a tree of Employee
 * objects. save and retrieve use the same keys, so persisted values round-trip, but the department
 * values, company id, car number, check-in time, shift flag and nested list are never written to
 * preferences and exist only on objects built from JSON or setters.
 */
package com.elvivik.Meckano.entity;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Employee implements Serializable {
    /**
     * These are the key names used by the JSON constructor and the preferences methods. The string
     * value, not the constant's name, decides which key is used: PARAM_EAMIL and PARAM_EMAIL both
     * name "email", and PARAM_TOKEN names "id", the same key as PARAM_ID.
     */
    public static final String PARAM_ACTIVE_STATE = "activeState";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_BIRTHDAY = "birthday";
    public static final String PARAM_BIRTHDAY_STR = "birthday_str";
    public static final String PARAM_CAR_NUMBER = "carNumber";
    public static final String PARAM_CITY = "city";
    public static final String PARAM_COMPANY_ID = "companyId";
    public static final String PARAM_COMPANY_NAME = "companyName";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_DEPARTMENT_ID = "departmentId";
    public static final String PARAM_DEPARTMENT_NAME = "departmentName";
    public static final String PARAM_DETAILS = "details";
    public static final String PARAM_EAMIL = "email";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_EMPLOYEES_LIST = "employeesList";
    public static final String PARAM_EX_PHONE = "exPhone";
    public static final String PARAM_FAX = "fax";
    public static final String PARAM_FIRST_NAME = "firstName";
    public static final String PARAM_FULL_NAME = "fullName";
    public static final String PARAM_HAS_CAR = "hasCar";
    public static final String PARAM_ID = "id";
    public static final String PARAM_ID_NUMBER = "idNum";
    public static final String PARAM_INFO = "info";
    public static final String PARAM_IN_SHIFT = "inShift";
    public static final String PARAM_IS_LOCKED = "isLocked";
    public static final String PARAM_IS_MODERATOR = "isModerator";
    public static final String PARAM_IS_REPORT_ENTRIES_IN_APP_MUST_GPS = "isReportEntriesInAppMustGPS";
    public static final String PARAM_KEY_FIRST_NAME = "first_name";
    public static final String PARAM_KEY_LAST_NAME = "last_name";
    public static final String PARAM_LAST_NAME = "lastName";
    public static final String PARAM_MARITAL = "marital";
    public static final String PARAM_MODERATOR_IN_TIME = "timeStr";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_SESSION_KEY = "sessionkey";
    public static final String PARAM_SEX = "sex";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TOKEN = "id";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_USER_CHECK_IN_TIME = "checkInTime";
    public static final String PARAM_USER_ENTRIES = "useEntries";
    public static final String PARAM_USER_TASKS = "useTasks";
    public static final String PARAM_WORKER_TAG = "workerTag";
    private String activeState;
    private String address;
    private String birthday;
    private String birthday_str;
    private String carNumber;
    private String city;
    private String companyId;
    private String companyName;
    private String country;
    private String departmentId;
    private String departmentName;
    private String email;
    private String exPhone;
    private String fax;
    private String firstName;
    private String fullName;
    private String hasCar;
    private long id;
    private String idNum;
    /**
     * Filled only from the top-level checkInTime value while a details object is present; never
     * persisted.
     */
    private String inTime;
    private String info;
    /**
     * Set from JSON or setInShift only; save does not write it and retrieve does not restore it,
     * so an object filled by retrieve alone reads false.
     */
    private boolean inShift;
    private boolean isLocked;
    /**
     * Raw moderator value as received or stored; isModerator() treats only the exact string "1" as
     * true.
     */
    private String isModerator;
    private String lastName;
    private String marital;
    private String phone;
    private boolean reportEntriesInAppMustGPS;
    private String sessionKey;
    private String sex;
    private String useEntries;
    private String useTasks;
    private int workMonthStart;
    private String workerTag;
    /**
     * Stays null until employeesList is parsed or set, and is never written to preferences.
     */
    private List<Employee> employeesList;

    public List<Employee> getEmployeesList() {
        return this.employeesList;
    }

    public void setEmployeesList(List<Employee> employeesList) {
        this.employeesList = employeesList;
    }

    /**
     * Each read passes the field's current value as the default, so a key missing from preferences
     * leaves that field unchanged instead of clearing it. On a fresh object, an absent key leaves
     * null for strings, 0 for id and false for the booleans. Fields that save never writes are not
     * touched here.
     */
    public void retrieve(SharedPreferences sp) {
        // The literal keys "email", "sessionkey", "id", "firstName" and "lastName" equal
        // PARAM_EMAIL, PARAM_SESSION_KEY, PARAM_ID, PARAM_FIRST_NAME and PARAM_LAST_NAME, so
        // renaming a constant's value does not change these reads.
        this.email = sp.getString("email", this.email);
        this.sessionKey = sp.getString("sessionkey", this.sessionKey);
        this.companyName = sp.getString(PARAM_COMPANY_NAME, this.companyName);
        this.fullName = sp.getString(PARAM_FULL_NAME, this.fullName);
        this.useEntries = sp.getString(PARAM_USER_ENTRIES, this.useEntries);
        this.useTasks = sp.getString(PARAM_USER_TASKS, this.useTasks);
        this.isModerator = sp.getString(PARAM_IS_MODERATOR, this.isModerator);
        // Android's getLong throws ClassCastException if "id" holds a non-long value, so the same
        // preferences file must store only a long under this key.
        this.id = sp.getLong("id", this.id);
        this.firstName = sp.getString("firstName", this.firstName);
        this.lastName = sp.getString("lastName", this.lastName);
        this.workerTag = sp.getString(PARAM_WORKER_TAG, this.workerTag);
        this.hasCar = sp.getString(PARAM_HAS_CAR, this.hasCar);
        this.phone = sp.getString(PARAM_PHONE, this.phone);
        this.idNum = sp.getString(PARAM_ID_NUMBER, this.idNum);
        this.birthday = sp.getString(PARAM_BIRTHDAY, this.birthday);
        this.sex = sp.getString(PARAM_SEX, this.sex);
        this.marital = sp.getString(PARAM_MARITAL, this.marital);
        this.address = sp.getString(PARAM_ADDRESS, this.address);
        // City and country are read every time, even though save may skip them; after such a save
        // the values stored by an earlier save, if any, come back.
        this.city = sp.getString(PARAM_CITY, this.city);
        this.country = sp.getString(PARAM_COUNTRY, this.country);
        this.exPhone = sp.getString(PARAM_EX_PHONE, this.exPhone);
        this.fax = sp.getString(PARAM_FAX, this.fax);
        this.info = sp.getString(PARAM_INFO, this.info);
        this.activeState = sp.getString(PARAM_ACTIVE_STATE, this.activeState);
        this.isLocked = sp.getBoolean(PARAM_IS_LOCKED, this.isLocked);
        this.reportEntriesInAppMustGPS = sp.getBoolean(PARAM_IS_REPORT_ENTRIES_IN_APP_MUST_GPS, this.reportEntriesInAppMustGPS);
        this.birthday_str = sp.getString(PARAM_BIRTHDAY_STR, this.birthday_str);
    }

    /**
     * Writes every persisted field into the caller's editor and commits it. With
     * withCityAndCountry false the city and country keys are left as they were in storage. Android
     * treats putString with a null value as removing the key, so a null field clears its stored
     * value and a later retrieve keeps whatever the object already holds.
     */
    public void save(SharedPreferences.Editor e, boolean withCityAndCountry) {
        // Literal keys mirror the ones retrieve uses; a key changed here must change there too or
        // the value no longer round-trips.
        e.putString("email", this.email);
        e.putString("sessionkey", this.sessionKey);
        e.putString(PARAM_COMPANY_NAME, this.companyName);
        e.putString(PARAM_FULL_NAME, this.fullName);
        e.putString(PARAM_USER_ENTRIES, this.useEntries);
        e.putString(PARAM_USER_TASKS, this.useTasks);
        e.putString(PARAM_IS_MODERATOR, this.isModerator);
        e.putLong("id", this.id);
        e.putString("firstName", this.firstName);
        e.putString("lastName", this.lastName);
        e.putString(PARAM_WORKER_TAG, this.workerTag);
        e.putString(PARAM_HAS_CAR, this.hasCar);
        e.putString(PARAM_PHONE, this.phone);
        e.putString(PARAM_ID_NUMBER, this.idNum);
        e.putString(PARAM_BIRTHDAY, this.birthday);
        e.putString(PARAM_SEX, this.sex);
        e.putString(PARAM_MARITAL, this.marital);
        e.putString(PARAM_ADDRESS, this.address);
        if (withCityAndCountry) {
            e.putString(PARAM_CITY, this.city);
            e.putString(PARAM_COUNTRY, this.country);
        }
        e.putString(PARAM_EX_PHONE, this.exPhone);
        e.putString(PARAM_FAX, this.fax);
        e.putString(PARAM_INFO, this.info);
        e.putString(PARAM_ACTIVE_STATE, this.activeState);
        e.putBoolean(PARAM_IS_LOCKED, this.isLocked);
        e.putBoolean(PARAM_IS_REPORT_ENTRIES_IN_APP_MUST_GPS, this.reportEntriesInAppMustGPS);
        e.putString(PARAM_BIRTHDAY_STR, this.birthday_str);
        // commit writes to storage before returning; its boolean result is not checked here.
        e.commit();
    }

    /**
     * Leaves every field at its Java default, for objects filled later through retrieve or the
     * setters.
     */
    public Employee() {
    }

    /**
     * Copies only keys present in data, so absent keys leave fields at their defaults. A present
     * key whose value cannot be read as the requested type throws JSONException, and no object is
     * returned. Session, moderator, shift and GPS values come from the top level; identity and
     * personal values come from details.
     */
    public Employee(JSONObject data) throws JSONException {
        if (data.has(PARAM_SESSION_KEY)) {
            setSessionKey(data.getString(PARAM_SESSION_KEY));
        }
        if (data.has(PARAM_COMPANY_NAME)) {
            setCompanyName(data.getString(PARAM_COMPANY_NAME));
        }
        if (data.has(PARAM_FULL_NAME)) {
            setFullName(data.getString(PARAM_FULL_NAME));
        }
        if (data.has(PARAM_USER_ENTRIES)) {
            setUseEntries(data.getString(PARAM_USER_ENTRIES));
        }
        if (data.has(PARAM_USER_TASKS)) {
            setUseTasks(data.getString(PARAM_USER_TASKS));
        }
        if (data.has(PARAM_IS_MODERATOR)) {
            setIsModerator(data.getString(PARAM_IS_MODERATOR));
        }
        if (data.has(PARAM_IN_SHIFT)) {
            // Only the exact string "1" sets the flag: {"inShift":"1"} gives true, while "0" or
            // "true" give false.
            this.inShift = "1".equals(data.getString(PARAM_IN_SHIFT));
        }
        if (data.has(PARAM_IS_REPORT_ENTRIES_IN_APP_MUST_GPS)) {
            // Read with getBoolean, which throws JSONException when the value cannot be read as a
            // boolean.
            setReportEntriesInAppMustGPS(data.getBoolean(PARAM_IS_REPORT_ENTRIES_IN_APP_MUST_GPS));
        }
        if (data.has("details")) {
            // getJSONObject throws JSONException when details is not an object, which aborts the
            // whole constructor.
            JSONObject details = data.getJSONObject("details");
            // checkInTime is looked up on the top-level object, not on details, but only inside
            // this block, so data without details never yields an inTime.
            if (data.has(PARAM_USER_CHECK_IN_TIME)) {
                setInTime(data.getString(PARAM_USER_CHECK_IN_TIME));
            }
            if (details.has("id")) {
                // When details has no id the field stays 0, which getId then reports.
                setId(details.getLong("id"));
            }
            if (details.has(PARAM_DEPARTMENT_ID)) {
                setDepartmentId(details.getString(PARAM_DEPARTMENT_ID));
            }
            if (details.has(PARAM_DEPARTMENT_NAME)) {
                setDepartmentName(details.getString(PARAM_DEPARTMENT_NAME));
            }
            if (details.has("email")) {
                // Email comes only from details, yet save and retrieve store it under the same
                // "email" key.
                setEmail(details.getString("email"));
            }
            if (details.has(PARAM_COMPANY_ID)) {
                setCompanyId(details.getString(PARAM_COMPANY_ID));
            }
            if (details.has(PARAM_FIRST_NAME)) {
                setFirstName(details.getString(PARAM_FIRST_NAME));
            }
            if (details.has(PARAM_LAST_NAME)) {
                setLastName(details.getString(PARAM_LAST_NAME));
            }
            if (details.has(PARAM_WORKER_TAG)) {
                setWorkerTag(details.getString(PARAM_WORKER_TAG));
            }
            if (details.has(PARAM_HAS_CAR)) {
                setHasCar(details.getString(PARAM_HAS_CAR));
            }
            if (details.has(PARAM_CAR_NUMBER)) {
                setCarNumber(details.getString(PARAM_CAR_NUMBER));
            }
            if (details.has(PARAM_PHONE)) {
                setPhone(details.getString(PARAM_PHONE));
            }
            if (details.has(PARAM_ID_NUMBER)) {
                setIdNum(details.getString(PARAM_ID_NUMBER));
            }
            if (details.has(PARAM_BIRTHDAY)) {
                setBirthday(details.getString(PARAM_BIRTHDAY));
            }
            if (details.has(PARAM_SEX)) {
                setSex(details.getString(PARAM_SEX));
            }
            if (details.has(PARAM_MARITAL)) {
                setMarital(details.getString(PARAM_MARITAL));
            }
            if (details.has(PARAM_ADDRESS)) {
                setAddress(details.getString(PARAM_ADDRESS));
            }
            if (details.has(PARAM_EX_PHONE)) {
                setExPhone(details.getString(PARAM_EX_PHONE));
            }
            if (details.has(PARAM_FAX)) {
                setFax(details.getString(PARAM_FAX));
            }
            if (details.has(PARAM_INFO)) {
                setInfo(details.getString(PARAM_INFO));
            }
            if (details.has(PARAM_ACTIVE_STATE)) {
                setActiveState(details.getString(PARAM_ACTIVE_STATE));
            }
            if (details.has(PARAM_IS_LOCKED)) {
                // getBoolean throws JSONException for values it cannot read as a boolean, such as
                // an arbitrary string.
                setLocked(details.getBoolean(PARAM_IS_LOCKED));
            }
            if (details.has(PARAM_BIRTHDAY_STR)) {
                setBirthday_str(details.getString(PARAM_BIRTHDAY_STR));
            }
        }
        // The value must be a JSON array or JSON null. Any other type fails the cast with
        // ClassCastException.
        if (data.has("employeesList") && !data.isNull("employeesList")) {
            JSONArray employees = (JSONArray) data.get("employeesList");
            int size = employees.length();
            // employeesList stays null when the key is absent or null and becomes an empty list
            // for an empty array, so callers must handle both cases.
            this.employeesList = new ArrayList(size);
            // Each element goes through this same constructor, so nested employeesList arrays are
            // parsed recursively to any depth. A non-object element makes getJSONObject throw and
            // discards the partly built list along with this object.
            for (int i = 0; i < size; i++) {
                JSONObject employeeJO = employees.getJSONObject(i);
                Employee employee = new Employee(employeeJO);
                this.employeesList.add(employee);
            }
        }
    }

    /**
     * Reflects only the JSON value or setInShift, never preferences.
     */
    public boolean isInShift() {
        return this.inShift;
    }

    public void setInShift(boolean inShift) {
        this.inShift = inShift;
    }

    public String getInfo() {
        return this.info;
    }

    public String getAddress() {
        return this.address;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getActiveState() {
        return this.activeState;
    }

    public String getExPhone() {
        return this.exPhone;
    }

    public String getFax() {
        return this.fax;
    }

    public boolean isLocked() {
        return this.isLocked;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getUseEntries() {
        return this.useEntries;
    }

    public String getUseTasks() {
        return this.useTasks;
    }

    /**
     * Returns 0 when neither JSON details nor preferences supplied an id.
     */
    public long getId() {
        return this.id;
    }

    public String getDepartmentId() {
        return this.departmentId;
    }

    public String getDepartmentName() {
        return this.departmentName;
    }

    public String getEmail() {
        return this.email;
    }

    public String getCompanyId() {
        return this.companyId;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getWorkerTag() {
        return this.workerTag;
    }

    public String getHasCar() {
        return this.hasCar;
    }

    /**
     * Car number comes only from JSON details and is not persisted, unlike hasCar.
     */
    public String getCarNumber() {
        return this.carNumber;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getIdNum() {
        return this.idNum;
    }

    public String getBirthday() {
        return this.birthday;
    }

    public String getSex() {
        return this.sex;
    }

    public String getMarital() {
        return this.marital;
    }

    public String getInTime() {
        return this.inTime;
    }

    /**
     * Returns the stored string unchanged, including null or values other than "1".
     */
    public String getIsModerator() {
        return this.isModerator;
    }

    /**
     * Example: "1" gives true; "0", "true" and null all give false, with no exception on null.
     */
    public boolean isModerator() {
        return "1".equals(this.isModerator);
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setMarital(String marital) {
        this.marital = marital;
    }

    public void setUseEntries(String useEntries) {
        this.useEntries = useEntries;
    }

    public void setUseTasks(String useTasks) {
        this.useTasks = useTasks;
    }

    public void setIsModerator(String isModerator) {
        this.isModerator = isModerator;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Department id and name are not persisted, so they are lost across a save and retrieve cycle.
     */
    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setWorkerTag(String workerTag) {
        this.workerTag = workerTag;
    }

    public void setHasCar(String hasCar) {
        this.hasCar = hasCar;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Persisted by save and restored by retrieve; from JSON it is taken from the top-level object,
     * not from details.
     */
    public void setReportEntriesInAppMustGPS(boolean reportEntriesInAppMustGPS) {
        this.reportEntriesInAppMustGPS = reportEntriesInAppMustGPS;
    }

    public boolean isReportEntriesInAppMustGPS() {
        return this.reportEntriesInAppMustGPS;
    }

    /**
     * Kept separate from birthday; both are read from details and persisted independently, and
     * neither is derived from the other here.
     */
    public String getBirthday_str() {
        return this.birthday_str;
    }

    public void setBirthday_str(String birthday_str) {
        this.birthday_str = birthday_str;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The constructor never sets city or country, so only this setter, setCountry or retrieve fill
     * them, and save stores them only when its flag is true.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setActiveState(String activeState) {
        this.activeState = activeState;
    }

    public void setExPhone(String exPhone) {
        this.exPhone = exPhone;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    /**
     * Writes the isLocked field that the constructor fills from details and that save and retrieve
     * persist as a boolean.
     */
    public void setLocked(boolean locked) {
        this.isLocked = locked;
    }
}
