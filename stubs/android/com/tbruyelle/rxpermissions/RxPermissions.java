/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions), which is not served: request() emits
 * true when every permission is granted. Permissions not yet granted are asked of the user
 * through a headless fragment, on the main thread, and the answer is emitted there.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {

    static final String TAG = "RxPermissions";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return Observable.just(true);
        }
        final PublishSubject<Boolean> answer = PublishSubject.create();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
                PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
                if (fragment == null) {
                    fragment = new PermissionsFragment();
                    manager.beginTransaction().add(fragment, TAG).commitNow();
                }
                // Each request replaces the pending subject, so an earlier request that is still
                // unanswered never emits in this stub. RxPermissions keeps a subject for each
                // permission and answers every pending request.
                fragment.answer = answer;
                fragment.requestPermissions(permissions, PermissionsFragment.REQUEST_CODE);
            }
        });
        return answer;
    }

    public static class PermissionsFragment extends Fragment {

        static final int REQUEST_CODE = 42;

        PublishSubject<Boolean> answer;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || answer == null) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            PublishSubject<Boolean> current = answer;
            answer = null;
            current.onNext(granted);
            current.onCompleted();
        }
    }
}
