// Stand-in for android.support.v7.app.ActionBar (Android support library appcompat-v7, served by
// no registry): hands every call on to the framework's android.app.ActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentTransaction;

public class ActionBar {

    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    private final ActionBarActivity activity;
    private final android.app.ActionBar barra;

    ActionBar(ActionBarActivity activity, android.app.ActionBar barra) {
        this.activity = activity;
        this.barra = barra;
    }

    public void hide() {
        barra.hide();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        barra.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        barra.setHomeButtonEnabled(enabled);
    }

    public void setNavigationMode(int mode) {
        barra.setNavigationMode(mode);
    }

    public Tab newTab() {
        return new Tab(activity, barra.newTab());
    }

    public void addTab(Tab tab) {
        barra.addTab(tab.tab);
    }

    public void setSelectedNavigationItem(int position) {
        barra.setSelectedNavigationItem(position);
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    public static class Tab {

        private final ActionBarActivity activity;
        private final android.app.ActionBar.Tab tab;

        Tab(ActionBarActivity activity, android.app.ActionBar.Tab tab) {
            this.activity = activity;
            this.tab = tab;
        }

        public Tab setText(CharSequence text) {
            tab.setText(text);
            return this;
        }

        public int getPosition() {
            return tab.getPosition();
        }

        /**
         * The framework listener hands the support listener a transaction of the activity's
         * support FragmentManager, and commits it when the listener has put something in it.
         */
        public Tab setTabListener(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ignorada) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    listener.onTabSelected(Tab.this, ft);
                    commitSiHayAlgo(ft);
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ignorada) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    listener.onTabUnselected(Tab.this, ft);
                    commitSiHayAlgo(ft);
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ignorada) {
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    listener.onTabReselected(Tab.this, ft);
                    commitSiHayAlgo(ft);
                }
            });
            return this;
        }
    }

    private static void commitSiHayAlgo(FragmentTransaction ft) {
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }
}
