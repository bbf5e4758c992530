/*
 * Clears the stored push token whenever Firebase refreshes the instance ID token.
 */
package je.hollis.jtapp.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseListenerService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    MyAppPreference.getInstance().setGcmToken(null);
  }
}
