package app.linphone;

import B5.n_2;

import C5.F_2;
import C5.G_2;

import P5.l_2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class NotificationSoundManager {
    public static final NotificationSoundManager INSTANCE = new NotificationSoundManager();
    /**
     * Keys double as SharedPreferences keys and request keys. For each channel, the default volume
     * keeps the original channel id.
     */
    public static final Map channelSpecs = G_2.j(n_2.a("mensagem", new ChannelSpec("Mensagens do chat", "ervox_msg", "ervox_msg_v1", "baixo")), n_2.a("aviso", new ChannelSpec("Avisos e comunicados", "ervox_aviso", "ervox_aviso_v1", "baixo")), n_2.a("geral", new ChannelSpec("ERVOX", "ervox_tom", "ervox_messages_v4", "alto")));
    /**
     * Only these keys are accepted as volumes. Values are the display text used in channel names.
     */
    public static final Map volumeLabels = G_2.j(n_2.a("baixo", "baixo"), n_2.a("medio", "m\u00e9dio"), n_2.a("alto", "alto"));

    public static final class ChannelSpec {
        public final String name;
        public final String soundBase;
        public final String channelId;
        public final String defaultVolume;

        public ChannelSpec(String name, String soundBase, String channelId, String defaultVolume) {
            l_2.e(name, "nome");
            l_2.e(soundBase, "base");
            l_2.e(channelId, "canal");
            l_2.e(defaultVolume, "original");
            this.name = name;
            this.soundBase = soundBase;
            this.channelId = channelId;
            this.defaultVolume = defaultVolume;
        }

        public final String getSoundBase() {
            return this.soundBase;
        }

        public final String getChannelId() {
            return this.channelId;
        }

        public final String getName() {
            return this.name;
        }

        public final String getDefaultVolume() {
            return this.defaultVolume;
        }
    }

    /**
     * A key with nothing stored reports its default volume. Stored values are returned without
     * checking them against volumeLabels.
     */
    public final Map loadSettings(Context context) {
        l_2.e(context, "ctx");

        Map specs = channelSpecs;
        Map linkedHashMap = new LinkedHashMap(F_2.d(specs.size()));
        for (Map.Entry entry : (Set<Map.Entry>) specs.entrySet()) {
            Object key = entry.getKey();
            String settingKey = (String) entry.getKey();
            ChannelSpec channelSpec = (ChannelSpec) entry.getValue();
            String string = INSTANCE.preferences(context).getString(settingKey, null);
            if (string == null) {
                string = channelSpec.getDefaultVolume();
            }
            linkedHashMap.put(key, string);
        }
        return linkedHashMap;
    }

    /**
     * Maps each key to the channel id for its saved volume, not to a label.
     */
    public final Map loadVolumeLabels(Context context) {
        l_2.e(context, "ctx");

        Map settings = loadSettings(context);

        Map linkedHashMap = new LinkedHashMap(F_2.d(settings.size()));
        for (Map.Entry entry : (Set<Map.Entry>) settings.entrySet()) {
            Object key = entry.getKey();
            String settingKey = (String) entry.getKey();
            String volume = (String) entry.getValue();
            NotificationSoundManager manager = INSTANCE;
            ChannelSpec channelSpec = (ChannelSpec) channelSpecs.get(settingKey);
            l_2.b(channelSpec);
            linkedHashMap.put(key, manager.channelIdFor(channelSpec, volume));
        }
        return linkedHashMap;
    }

    /**
     * Returns the settings as stored after the attempt, so callers see what actually changed.
     * Before API 26 nothing is changed.
     */
    public final Map applyVolumeSettings(Context context, Map map) {
        l_2.e(context, "ctx");
        l_2.e(map, "pedido");

        if (Build.VERSION.SDK_INT < 26) {
            return loadSettings(context);
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return loadSettings(context);
        }
        Map settings = loadSettings(context);
        for (Map.Entry entry : (Set<Map.Entry>) channelSpecs.entrySet()) {
            String settingKey = (String) entry.getKey();
            ChannelSpec channelSpec = (ChannelSpec) entry.getValue();
            Object fromMap = map.get(settingKey);
            String str = null;
            if (fromMap instanceof String) {
                str = (String) fromMap;
            }
            if (str == null) {
                continue;
            }
            // Unknown volumes and volumes equal to the current one are skipped.
            if (volumeLabels.containsKey(str)) {

                if (!l_2.a(str, settings.get(settingKey))) {
                    try {
                        // A channel's sound cannot be changed once the channel is created, so each
                        // volume gets its own channel id.
                        String channelIdFor = channelIdFor(channelSpec, str);

                        Object obj = settings.get(settingKey);
                        l_2.b(obj);
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelIdFor(channelSpec, (String) obj));
                        // If no channel exists for the current volume, the original channel is
                        // used as the template.
                        if (notificationChannel == null) {
                            notificationChannel = notificationManager.getNotificationChannel(channelSpec.getChannelId());
                        }
                        // The default volume reuses the original channel, so no new channel is
                        // created for it.
                        if (!l_2.a(str, channelSpec.getDefaultVolume())) {
                            com.dexterous.flutterlocalnotifications.z_2.a();
                            NotificationChannel channel = com.dexterous.flutterlocalnotifications.y_2.a(channelIdFor, channelSpec.getName() + " (volume " + volumeLabels.get(str) + ")", notificationChannel != null ? notificationChannel.getImportance() : 4);
                            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(5).setContentType(4).build();
                            // keep a silent channel silent
                            if (notificationChannel == null || notificationChannel.getSound() != null) {
                                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channelSpec.getSoundBase() + "_" + str), audioAttributes);
                            } else {
                                channel.setSound(null, null);
                            }
                            // Vibration is copied from the old channel, or turned on when there is
                            // none.
                            channel.enableVibration(notificationChannel != null ? notificationChannel.shouldVibrate() : true);
                            notificationManager.createNotificationChannel(channel);
                        }
                        // The setting is saved only after the target channel exists. Otherwise the
                        // old volume stays in effect.
                        if (notificationManager.getNotificationChannel(channelIdFor) != null) {
                            // The original channel is never deleted; only a non-default volume
                            // channel is replaced.
                            if (!l_2.a(settings.get(settingKey), channelSpec.getDefaultVolume())) {
                                Object obj2 = settings.get(settingKey);
                                l_2.b(obj2);
                                notificationManager.deleteNotificationChannel(channelIdFor(channelSpec, (String) obj2));
                            }
                            preferences(context).edit().putString(settingKey, str).apply();
                        }
                    } catch (Exception e) {
                    }
                }
            }

        }
        return loadSettings(context);
    }

    /**
     * For ervox_msg with default "baixo": "baixo" gives "ervox_msg_v1", and "alto" gives
     * "ervox_msg_alto_v1".
     */
    public final String channelIdFor(ChannelSpec spec, String volumeKey) {
        return l_2.a(volumeKey, spec.getDefaultVolume()) ? spec.getChannelId() : spec.getSoundBase() + "_" + volumeKey + "_v1";
    }

    public final SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sons_notificacao", 0);
    }
}
