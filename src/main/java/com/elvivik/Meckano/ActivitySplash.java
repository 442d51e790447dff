/*
 * Starts the app. On creation it refreshes the locale and shows a full-screen splash layout. When
 * no session key is stored, it also builds a five-page intro slider with a row of indicator
 * images, and the pager and indicators keep each other in step. validateSessionKey then installs
 * the security provider. With a session key, it checks the user on a background task, opens login
 * or the main screen, and finishes. The adapter writes the shared imageViews array and fills
 * buttonsLinearLayout, so both views must be found before initPageViewer runs. The login text
 * finishes this screen and opens login.
 */
package com.elvivik.Meckano;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.elvivik.Meckano.fragments.IntroSlideFragment;
import com.elvivik.Meckano.net.MeckanoApi;
import com.elvivik.Meckano.net.RequestStatus;
import com.elvivik.Meckano.util.App;
import com.elvivik.Meckano.util.AppPreferences;

/**
 * Show a Splash screen
 * 
 */
public class ActivitySplash extends FragmentActivity {
	/**
	 * Created in onCreate before any other use; its hasSessionKey result decides whether the
	 * slider is built and whether the user check runs.
	 */
	private AppPreferences helper;
	private ProgressBar pb;
	private ImageView splashImageView = null;
	private LinearLayout buttonsLinearLayout;
	private FrameLayout silderFrameLayout;
	/**
	 * Written by the background task with the user-details result, which is also passed on to
	 * onPostExecute.
	 */
	private RequestStatus status;
	private ViewPager pagerView;
	private PagerAdapter pagerAdapter;
	/**
	 * Five page indicators, created and filled by IntroPagerAdapter's constructor; index i matches
	 * pager page i.
	 */
	private ImageView[] imageViews;
	/**
	 * Set by animate to the time the splash animation began, and the background check keeps the
	 * splash up for at least 1500 ms from then; while it stays -1 the elapsed time is huge and no
	 * wait happens.
	 */
	private long startTime = -1;

	/**
	 * Fades the splash image in over 500 ms, then from 1000 ms fades it to half opacity over 500
	 * ms, repeating the set once; when it ends, the slider is shown if there is still no session
	 * key.
	 */
	private void animate(ImageView imageView) {

		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageResource(R.drawable.splash);
		Animation fadeIn = new AlphaAnimation(0,1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);

		Animation fadeOut = new AlphaAnimation(1,0.5f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(1000);
		fadeOut.setDuration(500);
		

		// false lets each child keep its own interpolator instead of sharing the set's.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		animation.setRepeatCount(1);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// DO NOTHING					
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// DO NOTHING					
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!helper.hasSessionKey())
					silderFrameLayout.setVisibility(View.VISIBLE);
			}

		});
		imageView.setAnimation(animation);
		startTime = System.currentTimeMillis();
	}
    /**
     * Attaches the intro adapter and, on each page change, resets every indicator to
     * another_screen before marking the selected one active_screen, so exactly one looks active.
     */
    private void initPageViewer() {
        pagerView = findViewById(R.id.viewPager);
        // The adapter's constructor creates the indicators, so imageViews is only filled after
        // this line.
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pagerView.setAdapter(pagerAdapter);
        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                for(ImageView imageView:imageViews){
                    imageView.setImageResource(R.drawable.another_screen);
                }
                imageViews[position].setImageResource(R.drawable.active_screen);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    /**
     * Serves five IntroSlideFragment pages, each given a background drawable under the resId key
     * plus intro and body text taken by index from two string arrays; both arrays need at least
     * five entries or the loop throws.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {
        final String[] intros = getResources().getStringArray(R.array.intros);
        final String[] bodies = getResources().getStringArray(R.array.bodies);
        final IntroSlideFragment[] fragments = new IntroSlideFragment[5];


        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments[0] = IntroSlideFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("resId", R.drawable.background_01);

            fragments[0].setArguments(bundle);
            fragments[1] = IntroSlideFragment.newInstance();
            bundle = new Bundle();
            bundle.putInt("resId", R.drawable.background_02);

            fragments[1].setArguments(bundle);
            fragments[2] = IntroSlideFragment.newInstance();
            bundle = new Bundle();
            bundle.putInt("resId", R.drawable.background_03);

            fragments[2].setArguments(bundle);
            fragments[3] = IntroSlideFragment.newInstance();
            bundle = new Bundle();
            bundle.putInt("resId", R.drawable.background_04);

            fragments[3].setArguments(bundle);
            fragments[4] = IntroSlideFragment.newInstance();
            bundle = new Bundle();
            bundle.putInt("resId", R.drawable.background_05);

            fragments[4].setArguments(bundle);
            for(int i=0;i<5;i++){
                fragments[i].setIntroText(intros[i]);
                fragments[i].setBodyText(bodies[i]);
            }
            // Each indicator comes from its own inflated imageview_button layout; the inner
            // ImageView is kept for state changes, while the whole layout goes into the button
            // row.
            imageViews = new ImageView[5];
            View[] imageViewsLayouts = new View[]{
                    getLayoutInflater().inflate(R.layout.imageview_button, null),
                    getLayoutInflater().inflate(R.layout.imageview_button, null),
                    getLayoutInflater().inflate(R.layout.imageview_button, null),
                    getLayoutInflater().inflate(R.layout.imageview_button, null),
                    getLayoutInflater().inflate(R.layout.imageview_button, null)
            };
            imageViews[0]=imageViewsLayouts[0].findViewById(R.id.imageView);
            imageViews[1]=imageViewsLayouts[1].findViewById(R.id.imageView);
            imageViews[2]=imageViewsLayouts[2].findViewById(R.id.imageView);
            imageViews[3]=imageViewsLayouts[3].findViewById(R.id.imageView);
            imageViews[4]=imageViewsLayouts[4].findViewById(R.id.imageView);
            // Tapping indicator 0 marks it active and scrolls smoothly to page 0; the four
            // listeners below do the same for their own index.
            imageViews[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(ImageView imageView:imageViews){
                        imageView.setImageResource(R.drawable.another_screen);
                    }
                    imageViews[0].setImageResource(R.drawable.active_screen);
                    pagerView.setCurrentItem(0,true);
                }
            });
            imageViews[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(ImageView imageView:imageViews){
                        imageView.setImageResource(R.drawable.another_screen);
                    }
                    imageViews[1].setImageResource(R.drawable.active_screen);
                    pagerView.setCurrentItem(1,true);
                }
            });
            imageViews[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(ImageView imageView:imageViews){
                        imageView.setImageResource(R.drawable.another_screen);
                    }
                    imageViews[2].setImageResource(R.drawable.active_screen);
                    pagerView.setCurrentItem(2,true);
                }
            });
            imageViews[3].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(ImageView imageView:imageViews){
                        imageView.setImageResource(R.drawable.another_screen);
                    }
                    imageViews[3].setImageResource(R.drawable.active_screen);
                    pagerView.setCurrentItem(3,true);
                }
            });
            imageViews[4].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for(ImageView imageView:imageViews){
                        imageView.setImageResource(R.drawable.another_screen);
                    }
                    imageViews[4].setImageResource(R.drawable.active_screen);
                    pagerView.setCurrentItem(4,true);
                }
            });
            buttonsLinearLayout.addView(imageViewsLayouts[0]);
            buttonsLinearLayout.addView(imageViewsLayouts[1]);
            buttonsLinearLayout.addView(imageViewsLayouts[2]);
            buttonsLinearLayout.addView(imageViewsLayouts[3]);
            buttonsLinearLayout.addView(imageViewsLayouts[4]);

            // Page 0 is shown first with no page change event, so its indicator is marked active
            // here.
            imageViews[0].setImageResource(R.drawable.active_screen);
        }

        @Override
        public Fragment getItem(int position) {
            // position runs from 0 to 4, since getCount returns the array length of 5.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    /**
     * Asks Google Play services to update the security provider, blocking the calling thread; a
     * repairable failure is ignored and an unavailable service is only logged, so startup goes on
     * either way.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Back steps to the previous intro page and leaves the screen only from page 0; when the pager
     * was never built because a session key existed at creation, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if(pagerView!=null && pagerView.getCurrentItem()==0){
            super.onBackPressed();
        }else if(pagerView!=null){
            pagerView.setCurrentItem(pagerView.getCurrentItem()-1);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the locale is set before the activity's own setup.
		App.getInstance().refreshLocale();
		helper = new AppPreferences(this);
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView and throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		splashImageView = findViewById(R.id.splashImageView);
		pb = findViewById(R.id.pb);
		silderFrameLayout = findViewById(R.id.silderFrameLayout);
		// Must be found before initPageViewer, because the adapter adds the indicators to it.
		buttonsLinearLayout = findViewById(R.id.buttonsLinearLayout);
        TextView loginTextView = findViewById(R.id.loginTextView);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing first means login replaces this screen rather than stacking above it.
                ActivitySplash.this.finish();
                startActivity(new Intent(ActivitySplash.this, ActivityLogin.class));
            }
        });
		if (!helper.hasSessionKey()) {
		    initPageViewer();
			silderFrameLayout.setVisibility(View.VISIBLE);

		}
		// Runs in both cases; without a session key it only installs the provider and hides the
		// progress bar.
		validateSessionKey();
	}



	public void validateSessionKey() {
		updateAndroidSecurityProvider(this);
		if (helper.hasSessionKey()) {
			pb.setVisibility(View.VISIBLE);
			// check user session
			new AsyncTask<Void, Void, RequestStatus>() {
				// Kept as a task field so onPostExecute can read its message after execute
				// returns.
				private final MeckanoApi.GetUserDetailsTask GET_USER_DETAILS = new MeckanoApi.GetUserDetailsTask();

				@Override
				protected RequestStatus doInBackground(Void... args) {
					status = GET_USER_DETAILS.execute(ActivitySplash.this);

					// Pads the wait so the splash lasts at least 1500 ms from startTime, e.g. 600
					// ms elapsed gives a 900 ms sleep; an interrupt just ends the wait early.
					if (System.currentTimeMillis() - startTime < 1500 ) {
						try {
							Thread.sleep(1500 - (System.currentTimeMillis() - startTime));
						} catch (InterruptedException e) {
							// DO NOTHING
						} 
					}
					
					
					return status;
				}

				@Override
				protected void onPostExecute(RequestStatus status) {
					super.onPostExecute(status);
					pb.setVisibility(View.GONE);

					// LOGIN_FAILED opens login; any other non-SUCCESS result opens the main screen
					// with title and message extras; SUCCESS opens login or main depending on the
					// require-password-every-opening setting.
					if (status == RequestStatus.LOGIN_FAILED) {
						ActivitySplash.this.startActivity(new Intent(ActivitySplash.this, ActivityLogin.class));
					} else if (status != RequestStatus.SUCCESS) {
						// If the activity is already finishing, nothing is started and finish
						// below is skipped.
						if (ActivitySplash.this.isFinishing())
							return;


						// Underscores in the status name become spaces, so a constant named A_B
						// shows as A B.
						String title = status.name().replace("_", " ");
						// Falls back to the tryAgainLater string when the task has no message.
						String message = GET_USER_DETAILS.getMessage(ActivitySplash.this) == null ? getString(R.string.tryAgainLater)
								: GET_USER_DETAILS.getMessage(ActivitySplash.this);
						Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
						intent.putExtra("title", title);
						intent.putExtra("message", message);
						ActivitySplash.this.startActivity(intent);
						
					} else {
						if (App.getInstance().getSettings(App.getContext()).isRequirePasswordEveryOpening()) {
							ActivitySplash.this.startActivity(new Intent(ActivitySplash.this, ActivityLogin.class));
						} else {
							ActivitySplash.this.startActivity(new Intent(ActivitySplash.this, ActivityMain.class));
						}
					}

					// Reached on every branch except the isFinishing return, so the splash leaves
					// the back stack after routing.
					finish();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();

		} else {
			pb.setVisibility(View.GONE);
		}

	}

}
