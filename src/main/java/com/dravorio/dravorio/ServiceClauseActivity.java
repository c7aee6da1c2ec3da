/*
 * Shows the service terms read from the clause.txt asset, decoded as UTF-8, with a back button
 * that acts like the system back key.
 */
package com.dravorio.dravorio;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

public class ServiceClauseActivity extends DravorioBaseActivity {
    
    TextView backButton, clauseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_clause);
        
        clauseText = (TextView) findViewById(R.id.tv_clause);
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        try {
            InputStream inputStream = getAssets().open("clause.txt");
            // available() is taken as the full length and a single read fills the buffer; any
            // failure is only logged, and the text view keeps its layout text.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String clause = new String(buffer, "UTF-8");
            clauseText.setText(clause);
        } catch (Exception e) {
            Log.e("AppLog", "clause.txt文件读取失败", e);
        }
    }
    
}
