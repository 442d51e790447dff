package com.elvivik.Meckano.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

public class FragmentUtils {

    private static final String ERROR_TAG = "ERROR-UIDesign";

    /**
     * Returns the fragment found by tag even when the hide commit fails. The commit is only
     * queued, so the fragment is still visible right after this returns. Exceptions from commit,
     * such as after the activity saved its state, are swallowed.
     */
    public static Fragment hideFragment(Activity activity, String fragmentTag) {
        if (activity == null || fragmentTag == null) {
            return null;
        }
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            try {
                ft.hide(fragment).commit();
            } catch (Exception e) {
            }
        }
        return fragment;
    }

    public static void hideSearchViewMagnifyIcon(Context context, SearchView searchView) {
        if (context == null || searchView == null) {
            return;
        }
        try {
            // getIdentifier returns 0 when the platform has no view with this id. The check then
            // skips hiding instead of searching for id 0.
            int magId = context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
            if (magId > 0) {
                //fetch the found view and set width/height to 0
                ImageView magImage = (ImageView) searchView.findViewById(magId);
                // A 0x0 size keeps the icon in the layout but lets it take no space. Any failure,
                // including the view not being an ImageView, is ignored.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                magImage.setLayoutParams(params);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Dynamically inflate a new fragment to an activity
     * WARNING: The execution will be performed asynchronously!
     *
     * @param activity          The host activity
     * @param containerViewId   The container in which the fragment should be inflated in the activity layout
     * @param newFragment       The new fragment instance
     * @param newFragmentTag    A tag to attach to the new fragment, as it can be reused later on
     * @param addToBackStack    Whether to add or not the new fragment to the activity back stack
     * @param removeExisting    If true a fragment with the same tag that exists in the activity
     *                          will be removed
     * @param passIntentExtras  If true the activity intent bundle will be appended to the arguments
     *                          of the new fragment
     */
    public static void inflateFragment(Activity activity, int containerViewId,
                                       Fragment newFragment, String newFragmentTag,
                                       final boolean addToBackStack, boolean removeExisting,
                                       boolean passIntentExtras) {
        inflateFragment(activity, containerViewId,
                newFragment, newFragmentTag,
                addToBackStack, removeExisting, passIntentExtras,
                null, 0, 0);
    }

    /**
     * Dynamically inflate a new fragment to an activity
     * WARNING: The execution will be performed asynchronously!
     *
     * @param activity          The host activity
     * @param containerViewId   The container in which the fragment should be inflated in the activity layout
     * @param newFragment       The new fragment instance
     * @param newFragmentTag    A tag to attach to the new fragment, as it can be reused later on
     * @param addToBackStack    Whether to add or not the new fragment to the activity back stack
     * @param removeExisting    If true a fragment with the same tag that exists in the activity
     *                          will be removed
     * @param passIntentExtras  If true the activity intent bundle will be appended to the arguments
     *                          of the new fragment
     * @param fragmentToHide    An optional fragment to hide
     * @param animationEnterId  The id of the enter animation
     * @param animationExitId   The id of the exit animation
     */
    public static void inflateFragment(Activity activity, int containerViewId,
                                       Fragment newFragment, String newFragmentTag,
                                       final boolean addToBackStack, boolean removeExisting,
                                       boolean passIntentExtras,
                                       Fragment fragmentToHide,
                                       int animationEnterId, int animationExitId) {
        // Nothing happens unless the container id is positive and already present in the
        // activity's view hierarchy. newFragment must be non-null.
        if (activity == null || containerViewId < 1 || activity.findViewById(containerViewId) == null) {
            return;
        }
        // The arguments Bundle is created before extras are merged, because putAll needs an
        // existing Bundle.
        if (newFragment.getArguments() == null) {
            newFragment.setArguments(new Bundle());
        }
        if (passIntentExtras) {
            Bundle activityExtras = activity.getIntent().getExtras();
            if (activityExtras != null) {
                // Activity extras overwrite argument keys with the same name.
                newFragment.getArguments().putAll(activityExtras);
            }
        }
        if (removeExisting) {
            // Removal runs as its own transaction, committed before the add below. It is queued
            // first, so an old fragment with this tag is gone before the new one is attached.
            removeFragment(activity, newFragmentTag);
        }
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Custom animations apply only when both ids are positive. One id alone is ignored.
        if (animationEnterId > 0 && animationExitId > 0) {
            ft.setCustomAnimations(animationEnterId, animationExitId);
        }
        if (fragmentToHide != null) {
            ft.hide(fragmentToHide);
        }
        ft.add(containerViewId, newFragment, newFragmentTag);
        if (addToBackStack) {
            // The back stack entry is named after the tag. Popping by that name undoes this add
            // and any hide done in the same transaction.
            ft.addToBackStack(newFragmentTag);
        }
        try {
            // A commit failure is only logged, and the fragment is not added.
            ft.commit();
        } catch (Exception ex) {
            Log.d(ERROR_TAG, "" + ex);
        }
    }

    /**
     * Inflates a new layout to the container
     *
     * @param context        The context of the app; if null, nothing is inflated
     * @param containerView  The container in which the layout should be inflated
     * @param layout_rId     The layout id to inflate in the container
     * @return The view that is attached to the container, null if no inflation took place
     */
    public static View inflateLayoutToContainer(Context context,
                                                final View containerView, final int layout_rId) {
        // -1 means append at the end of the container.
        return inflateLayoutToContainerAtIndex(context, containerView, layout_rId, -1);
    }

    /**
     * Inflates a new layout to the container
     *
     * @param context          The context of the app; if null, nothing is inflated
     * @param parentView       The parent container's view that hosts a {@link ViewGroup}
     * @param containerId_rId  The container's id of the {@link ViewGroup}
     * @param layout_rId       The layout id to inflate in the container
     * @return The view that is attached to the container, null if no inflation took place
     */
    public static View inflateLayoutToContainer(Context context,
                                                final View parentView, final int containerId_rId,
                                                final int layout_rId) {
        if (context == null || parentView == null || containerId_rId < 1 || layout_rId < 1) {
            return null;
        }
        // findViewById may return null, in which case the callee returns null.
        return inflateLayoutToContainer(context,
                parentView.findViewById(containerId_rId), layout_rId);
    }

    /**
     * Inflates a new layout to the container
     *
     * @param context        The context of the app; if null, nothing is inflated
     * @param containerView  The container in which the layout should be inflated
     * @param layout_rId     The layout id to inflate in the container
     * @param indexToAdd The index that will be used to add the view in the container
     *                    -1 sets the default add at the end of the container
     * @return The view that is attached to the container, null if no inflation took place
     */
    public static View inflateLayoutToContainerAtIndex(Context context,
                                                       View containerView, final int layout_rId,
                                                       int indexToAdd) {
        // Only a ViewGroup can hold the new view. Anything else returns null.
        if (context == null || containerView == null || layout_rId < 1 || !(containerView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup vg_container = (ViewGroup) containerView;
        // The layout is inflated with no root, so layout_ attributes on its root element are not
        // applied. addView then gives the view the container's default layout params.
        View newView = LayoutInflater.from(context).inflate(layout_rId, null, false);
        // Any index of 0 or more is passed through as is. An index above the current child count
        // throws.
        if (indexToAdd > -1) {
            vg_container.addView(newView, indexToAdd);
        } else {
            vg_container.addView(newView);
        }
        return newView;
    }

    /**
     * Checks whether a fragment with the given tag is found in the activity
     **/
    public static boolean isFragmentFound(Activity activity, String fragmentTag) {
        if (activity == null || fragmentTag == null) {
            return false;
        }
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            return true;
        } else {
            return false;
        }
    }

    public static void removeFragment(Activity activity, final Fragment fragment) {
        // Does nothing while the activity is finishing, or when no fragment was found.
        if (fragment == null || activity == null || activity.isFinishing()) {
            return;
        }
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.remove(fragment);
        try {
            ft.commit();
        } catch (Exception e) {
        }
    }

    public static void removeFragment(Activity activity, String fragmentTag) {
        if (activity == null || fragmentTag == null) {
            return;
        }
        removeFragment(activity, activity.getFragmentManager().findFragmentByTag(fragmentTag));
    }

    public static void removeFragmentById(Activity activity, int fragmentId) {
        if (activity == null) {
            return;
        }
        // findFragmentById returns null when no fragment has that id, and the callee ignores null.
        removeFragment(activity, activity.getFragmentManager().findFragmentById(fragmentId));
    }

    public static void removeFragmentByTag(Activity activity, String tag) {
        removeFragment(activity, tag);
    }

    public static Fragment showFragment(Activity activity, String fragmentTag) {
        return showFragment(activity, fragmentTag, false);
    }

    public static Fragment showFragment(Activity activity, String fragmentTag,
                                        boolean addToBackStack) {
        if (activity == null || fragmentTag == null) {
            return null;
        }
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // Recording the show on the back stack lets the back button hide the fragment again.
            if (addToBackStack) {
                ft.addToBackStack(fragmentTag);
            }
            try {
                ft.show(fragment).commit();
            } catch (Exception e) {
            }
        }
        return fragment;
    }

}
