package com.dratedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dratedex.android.api.UserAPIService;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.User;

import java.util.Arrays;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher. With a stored user it opens the tabs at once; otherwise it offers Facebook sign-in,
 * whose token the server turns into the app's user, or going on without an account.
 */
public class SignInActivity extends AppCompatActivity {

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppManager.getInstance(this).getUserData() != null) {
            openTabBar();
            return;
        }

        setContentView(R.layout.activity_sign_in);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signInWithToken(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(SignInActivity.this, R.string.unable_to_sign_in, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.sign_in_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
        findViewById(R.id.sign_in_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTabBar();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void signInWithToken(String facebookToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", facebookToken);

        AppManager.getInstance(this).getRetrofit().create(UserAPIService.class).loginWithFacebook(params).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User user = response.body();
                if (user != null && (user.statusCode == null || user.statusCode == Helper.STATUS_CODE_OK)) {
                    AppManager.getInstance(SignInActivity.this).setUserData(user);
                    openTabBar();
                } else {
                    Toast.makeText(SignInActivity.this, R.string.unable_to_sign_in, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(SignInActivity.this, R.string.unable_to_sign_in, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openTabBar() {
        startActivity(new Intent(this, TabBarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
