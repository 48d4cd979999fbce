/*
 * Opens version 1 of a store named after the app's package.
 */
package app.database;

import android.content.Context;

public class DefaultDatabase extends BaseDatabase {
    public DefaultDatabase(Context context) {
        super(context, context.getPackageName(), 1);
    }
}
