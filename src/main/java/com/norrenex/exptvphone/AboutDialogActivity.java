/*
 * Shows the app's version screen as a title-less window whose shutdown button closes it.
 */
package com.norrenex.exptvphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class AboutDialogActivity extends Activity 
{
	private ImageButton finishImageButton;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_version);
        
        // The layout must contain a view with id shutdownButton that is an ImageButton; otherwise
        // the cast or the listener setup fails.
        finishImageButton = (ImageButton)findViewById(R.id.shutdownButton);
        
        
        finishImageButton.setOnClickListener(new View.OnClickListener()
		{  
			public void onClick(View v) 
			{
				finish();  
			}  
		});  
        
    }
}
