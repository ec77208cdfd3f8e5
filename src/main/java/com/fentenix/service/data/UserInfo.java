/*
 * Immutable user description turned into a new JSONObject on each toJson call, with keys user_id,
 * user_name, phone, email, gender and age.
 */
package com.fentenix.service.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfo {
    private final String userId;
    private final String userName;
    private final String phone;
    private final String email;
    private final String gender;
    private final String age;

    public UserInfo(String userId, String userName, String phone, String email, String gender, String age) {
        this.userId = userId;
        this.userName = userName;
        this.phone = phone;
        this.email = email;
        this.gender = gender;
        this.age = age;
    }

    public JSONObject toJson() throws JSONException {
        // Every value is a string, age included; a null field drops its key rather than writing
        // null.
        return new JSONObject().put("user_id", userId).put("user_name", userName).put("phone", phone)
                .put("email", email).put("gender", gender).put("age", age);
    }
}
