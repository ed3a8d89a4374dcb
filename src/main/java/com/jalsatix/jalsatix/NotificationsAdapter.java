/*
 * Binds a list of NotificationModel objects, newest first, to item_notification rows showing the
 * title, the message and a local date-time. Tapping a row copies the message to the clipboard and,
 * when a link is present, opens that link in WebActivity; a long press only copies. Both actions
 * use the Context taken from the parent in onCreateViewHolder, which runs before any row can be
 * shown or tapped.
 */
package com.jalsatix.jalsatix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Empty until setNotifications is called, so no rows show before the first load.
     */
    private List<NotificationModel> notifications = new ArrayList<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private Context context;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    public void setNotifications(List<NotificationModel> notifications) {
        // Keeps the caller's list itself rather than a copy, so addNotification also changes that
        // list.
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    public void addNotification(NotificationModel notification) {
        // Inserting at index 0 keeps the newest-first order used by NotificationRepository.
        this.notifications.add(0, notification);
        notifyItemInserted(0);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationModel notification = notifications.get(position);
        holder.tvTitle.setText(notification.getTitle());
        holder.tvMessage.setText(notification.getMessage());
        // Timestamp is in epoch milliseconds; a stored 0 shows as the 1970 epoch in the device
        // time zone.
        holder.tvTime.setText(dateFormat.format(new Date(notification.getTimestamp())));
        
        // 点击整个通知项时：复制消息并打开链接（如果有）
        holder.itemView.setOnClickListener(v -> {
            // 复制消息到剪贴板
            copyToClipboard(notification.getMessage());
            
            // 如果有点击动作（链接），打开链接（应用内WebActivity）
            String clickAction = notification.getClickAction();
            // isEmpty treats both null and an empty string as no link.
            if (!TextUtils.isEmpty(clickAction)) {
                openUrlInApp(clickAction);
            }
        });

        // 长按时复制消息
        holder.itemView.setOnLongClickListener(v -> {
            copyToClipboard(notification.getMessage());
            // Returning true consumes the long press, so the tap listener does not also run.
            return true;
        });
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Notification Message", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "消息已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    private void openUrlInApp(String url) {
        // 在应用内打开链接（只打开，不复制）
        Intent intent = new Intent(context, WebActivity.class);
        // These are the same extras that NtfyService puts in the system notification for a message
        // with a link.
        intent.putExtra("navigate_to", "web");
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvMessage;
        TextView tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }
}
