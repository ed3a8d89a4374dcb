/*
 * Serves as a splash screen: it shows one of five images at random, starts NtfyService as a
 * foreground service, then counts down five seconds before opening WebActivity and finishing
 * itself. On API 33 and above it first asks for POST_NOTIFICATIONS, and the service starts whether
 * or not the user grants it. The countdown starts only once the permission question is settled,
 * either from the launcher callback or directly. onDestroy cancels the countdown so a closed
 * splash never navigates.
 */
package com.jalsatix.jalsatix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Random;

public class MainActivity extends AppCompatActivity {
    
    private TextView tvCountdown;
    /**
     * Null until startCountdown runs, which can be after the permission dialog closes, hence the
     * null check in onDestroy.
     */
    private CountDownTimer countDownTimer;
    
    // Notification permission launcher for Android 13+
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    startNtfyService();
                } else {
                    Toast.makeText(this, "需要通知权限才能及时接收消息", Toast.LENGTH_LONG).show();
                    // 即使没有权限也启动服务
                    startNtfyService();
                }
                startCountdown();
            });
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        ImageView ivSplash = findViewById(R.id.iv_random_image);
        tvCountdown = findViewById(R.id.tv_countdown);
        
        // Display random image
        showRandomImage(ivSplash);
        
        // Check notification permission and start listening service
        checkNotificationPermissionAndStart();
    }

    private void checkNotificationPermissionAndStart() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request. The countdown starts in every branch, after the permission
        // dialog returns, so that it cannot close this activity and lose the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // 已获得通知权限，启动服务
                startNtfyService();
                startCountdown();
            } else {
                // 请求通知权限
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // Android 12 及以下版本直接启动服务
            startNtfyService();
            startCountdown();
        }
    }

    private void startNtfyService() {
        Intent serviceIntent = new Intent(this, NtfyService.class);
        // The service calls startForeground in onStartCommand, which Android requires after
        // startForegroundService; a second start does not open a second stream, because the
        // service checks isRunning.
        startForegroundService(serviceIntent);
    }
    
    private void showRandomImage(ImageView imageView) {
        int[] drawables = {
            R.drawable.splash1,
            R.drawable.splash2,
            R.drawable.splash3,
            R.drawable.splash4,
            R.drawable.splash5
        };
        // nextInt(5) yields 0 to 4, so every index is valid and each image is equally likely.
        int randomIndex = new Random().nextInt(drawables.length);
        imageView.setImageResource(drawables[randomIndex]);
    }
    
    /**
     * Reached once along each path through checkNotificationPermissionAndStart; the timer ticks
     * once a second for 5000 ms, showing the seconds left, then navigates.
     */
    private void startCountdown() {
        // 5秒倒计时
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so the count runs from 5 to 1, e.g. 5000 or 4001 ms left gives 5.
                int secondsRemaining = (int) ((millisUntilFinished + 999) / 1000);
                tvCountdown.setText(secondsRemaining + "耐心等候");
            }

            @Override
            public void onFinish() {
                tvCountdown.setText("正在跳转...");
                // Runs when the 5000 ms have elapsed, unless onDestroy cancelled the timer first.
                navigateToWebActivity();
            }
        };
        countDownTimer.start();
    }
    
    private void navigateToWebActivity() {
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so Back in WebActivity does not return to
        // it.
        finish(); // Close MainActivity
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Without cancel, a timer still running after the activity is destroyed would call
            // onFinish and start WebActivity.
            countDownTimer.cancel();
        }
    }
}
