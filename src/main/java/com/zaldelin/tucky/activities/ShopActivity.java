/*
 * Shop screen with three buttons. Each button opens a web link from string resources in whatever
 * app handles ACTION_VIEW. The action bar's home item behaves like Back.
 */
package com.zaldelin.tucky.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.ManageUserPreference;
import com.zaldelin.tucky.utils.Tools;

public class ShopActivity extends AppCompatActivity {


    // Variables
    private ManageUserPreference shared = null;

    // UI
    private Button ui_btn_buy_tuky = null;
    private Button ui_btn_buy_sticker_pack = null;
    private Button ui_btn_website_home = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // initView looks up views by id, so it has to run after setContentView.
        initView();

    }


    @Override
    protected void onResume() {
        super.onResume();

        GaTracker.getInstance().setScreen("shop");

    }

    public void initView() {

        Tools tools = new Tools();
        tools.setupActrionBar(this, getResources().getString(R.string.shop_title), true);



        ui_btn_buy_tuky = (Button) findViewById(R.id.ui_btn_buy_tuky);
        ui_btn_buy_sticker_pack = (Button) findViewById(R.id.ui_btn_buy_sticker_pack);
        ui_btn_website_home = (Button) findViewById(R.id.ui_btn_website_home);




        ui_btn_buy_tuky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigateur(getResources().getString(R.string.link_web_site_shop_tucky));
            }
        });

        ui_btn_buy_sticker_pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigateur(getResources().getString(R.string.link_web_site_shop_sticker));
            }
        });

        ui_btn_website_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNavigateur(getResources().getString(R.string.link_web_site_home));
            }
        });


    }

    /**
     * Parses the URL and hands it to the system with ACTION_VIEW, then applies the app's enter and
     * leave animations.
     */
    public void startNavigateur(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's home or up item runs the same path as the system Back button.
            case android.R.id.home:
                this.onBackPressed();
                return(true);
            default:
                return(super.onOptionsItemSelected(item));
        }
    }


}
