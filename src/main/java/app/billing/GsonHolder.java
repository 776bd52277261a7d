/*
 * Shares one Gson instance through a public static field and getter.
 */
package app.billing;

import com.google.gson.Gson;

public class GsonHolder {

    public static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

}
