/*
 * Builds a two-page swiper with Play and Wiki fragments, and at creation fetches the games list
 * named by the games_url resource so it can be offered later. The list arrives on a network thread
 * and is posted through a Handler to the main thread before it reaches the shared
 * MoreGames2Adapter. That adapter both feeds the back-press dialog and serves its click handler,
 * which looks games up by row. The back button never closes the activity directly: it opens a
 * dialog whose rows open a store page and whose Exit button finishes.
 */
package com.dalvoto.kyogre_zafiro;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher: the Play and Wiki pages, a menu item for more games, and on back an exit dialog
 * that lists more games.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper, where adapter changes are allowed.
     */
    private Handler mHandler = new Handler();
    private MoreGames2Adapter mMoreGamesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a page whose fragment the fragment manager
        // doesn't already hold, so newInstance is not called again after a restore.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position but 0 gives the Wiki page; with getCount 2 that is only position 1.
                return position == 0 ? PlayFragment.newInstance() : WikiFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Play" : "Wiki";
            }
        });

        // Made before the request starts, so the posted setGames always finds it.
        mMoreGamesAdapter = new MoreGames2Adapter(this);
        DownloadUtil.get().getJsonList(getResources().getString(R.string.games_url), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(final String json) {
                // Hops to the main thread because the listener runs on an OkHttp thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMoreGamesAdapter.setGames(json);
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
            }

            // A failed fetch is ignored, leaving the adapter as it was, and the dialog shows
            // whatever it already holds.
            @Override
            public void onDownloadFailed() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.more_games) {
            startActivity(new Intent(this, MoreGamesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back only opens this dialog and the activity ends
        // only through Exit; a new dialog is built on each press over the same adapter.
        new AlertDialog.Builder(this)
                .setTitle("More games")
                .setAdapter(mMoreGamesAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // which is the row index, used to find the game in the same adapter the
                        // dialog displays.
                        intent.setData(Uri.parse(mMoreGamesAdapter.getGame(which).getGameUrl()));
                        // Restricting the intent to the Play Store package keeps the market link
                        // from opening in another app.
                        intent.setPackage("com.android.vending");
                        startActivity(intent);
                    }
                })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
