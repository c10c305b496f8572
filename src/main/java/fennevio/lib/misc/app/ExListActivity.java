/*
 * ListActivity base with the same setup as the plain activity base: the ContentLayout is applied
 * in onCreate, and ViewBind fields of subclasses are filled after every setContentView overload,
 * stopping before this class. It is the click listener for bound views, and its onClick is empty
 * until a subclass overrides it.
 */
package fennevio.lib.misc.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import fennevio.lib.misc.app.helper.ActivityHelper;

public class ExListActivity extends ListActivity implements View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate; the reflective setContentView call goes through the overrides
        // below and so binds views.
        ActivityHelper.applyContentLayout(this);
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        ActivityHelper.applyViewBindings(this, ExListActivity.class);
    }

    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        ActivityHelper.applyViewBindings(this, ExListActivity.class);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ActivityHelper.applyViewBindings(this, ExListActivity.class);
    }


    @Override
    public void onClick(final View v) {
        //empty
    }

}
