/*
 * Reads its pages from the Intent, shows them in a ViewPager with tabs, and builds the wallet
 * header by reflection from the class named in the Intent. On every resume it registers with the
 * billing controller, resumes the header and asks it to reload the balance. On pause it pauses the
 * header before the activity itself pauses.
 */
package io.prover.common.prefs;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.prover.common.R;
import io.prover.common.v1.billing.BillingController;

/**
 * The wallet header (balance, refresh) over a pager of pages. Intent extras: "pages" (Parcelable[]
 * of IPreferencesPage), "page" (the index shown first) and "walletClass" (the BalanceHolder
 * subclass built for the header).
 */
public class WalletAndPreferencesActivity extends AppCompatActivity {

    private BalanceHolder balanceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_and_preferences);

        Parcelable[] parcelables = getIntent().getParcelableArrayExtra("pages");
        // A missing "pages" extra gives an empty pager instead of a null array; each element is
        // cast, so a Parcelable that is not an IPreferencesPage throws ClassCastException.
        final IPreferencesPage[] pages = new IPreferencesPage[parcelables == null ? 0 : parcelables.length];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (IPreferencesPage) parcelables[i];
        }
        // Built in onCreate, so onResume and onPause can use balanceHolder without a null check.
        balanceHolder = makeBalanceHolder(findViewById(R.id.walletContainer), findViewById(R.id.refreshBalance));

        ViewPager pager = findViewById(R.id.pager);
        // With this behavior only the visible page's fragment is resumed; the neighbouring pages
        // the pager keeps stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // The adapter calls this only when it finds no existing fragment for the position,
                // e.g. not after recreation, when the fragment manager has already restored it.
                return pages[position].makeFragment();
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pages[position].getPageTitle(getResources());
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // After recreation the pager restores its own position, so the Intent's start page is
        // applied only on first creation; false skips the scroll animation.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra("page", 0), false);
        }
    }

    private BalanceHolder makeBalanceHolder(FrameLayout container, ImageView refreshView) {
        // A missing extra leaves walletClass null, and getConstructor then throws
        // NullPointerException, which the catch below does not turn into IllegalArgumentException.
        Class<?> walletClass = (Class<?>) getIntent().getSerializableExtra("walletClass");
        try {
            // Needs a public (FrameLayout, ImageView, LifecycleOwner) constructor, since
            // getConstructor finds only public ones. A missing constructor, an abstract class or a
            // constructor that throws (wrapped in InvocationTargetException) all become
            // IllegalArgumentException.
            return (BalanceHolder) walletClass.getConstructor(FrameLayout.class, ImageView.class, LifecycleOwner.class)
                    .newInstance(container, refreshView, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't build the wallet " + walletClass, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases the store reports from now on reach the server through this context.
        BillingController.INSTANCE.onActivityResume(this);
        balanceHolder.onActivityResume();
        // Runs after onActivityResume on every resume, so the balance is reloaded each time the
        // screen comes back.
        balanceHolder.refresh();
    }

    @Override
    protected void onPause() {
        // The header is paused before super.onPause.
        balanceHolder.onActivityPause();
        super.onPause();
    }
}
