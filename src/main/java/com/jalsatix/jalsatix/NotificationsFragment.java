/*
 * Shows the stored notifications in a list, or an empty-state text when there are none. The list
 * is read from NotificationRepository when the view is created. It is reread in full each time
 * NtfyService sends its local NEW_NOTIFICATION_RECEIVED broadcast after saving a message. The
 * receiver is registered in onViewCreated and unregistered in onDestroyView, so it lives only as
 * long as the view.
 */
package com.jalsatix.jalsatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NotificationsFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private NotificationsAdapter adapter;
    private NotificationRepository repository;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rereads the whole stored list instead of adding one item, so the view matches what
            // was saved.
            loadNotifications();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_notifications);
        tvEmpty = view.findViewById(R.id.tv_empty);
        setupRecyclerView();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before the first load and before the receiver is registered, since both paths
        // call loadNotifications, which needs it.
        repository = new NotificationRepository(requireContext());
        loadNotifications();

        // The action string must match the one NtfyService broadcasts, or updates never arrive.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateReceiver,
                new IntentFilter("NEW_NOTIFICATION_RECEIVED"));
    }

    private void setupRecyclerView() {
        adapter = new NotificationsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void loadNotifications() {
        List<NotificationModel> notifications = repository.getNotifications();
        if (notifications.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Replaces the adapter's list and redraws every row.
            adapter.setNotifications(notifications);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so a destroyed view is never updated.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }
}
