/*
 * Keeps one Android notification channel per category and volume, because a channel's sound cannot
 * change once it is created. The chosen volume for each category key lives in a private
 * SharedPreferences file and falls back to the spec's default. loadSettings reads those choices,
 * and loadVolumeLabels maps them to channel ids through channelIdFor. applyVolumeSettings creates
 * the channel for a new volume, deletes the old per-volume one, saves the choice and returns the
 * reloaded settings.
 */
package app.linphone;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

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
     * Keys are the category keys and double as preference keys; mapOf keeps insertion order, so
     * every loop visits mensagem, aviso, then geral.
     */
    public static final Map channelSpecs = MapsKt.mapOf(TuplesKt.to("mensagem", new ChannelSpec("Mensagens do chat", "ervox_msg", "ervox_msg_v1", "baixo")), TuplesKt.to("aviso", new ChannelSpec("Avisos e comunicados", "ervox_aviso", "ervox_aviso_v1", "baixo")), TuplesKt.to("geral", new ChannelSpec("ERVOX", "ervox_tom", "ervox_messages_v4", "alto")));
    /**
     * Allowed volume keys mapped to the labels shown in channel names, e.g. medio shows as médio;
     * requested values not found here are ignored.
     */
    public static final Map volumeLabels = MapsKt.mapOf(TuplesKt.to("baixo", "baixo"), TuplesKt.to("medio", "m\u00e9dio"), TuplesKt.to("alto", "alto"));

    /**
     * One category: display name, prefix for its sound resources and per-volume channel ids, the
     * channel id used at the default volume, and that default.
     */
    public static final class ChannelSpec {
        public final String name;
        public final String soundBase;
        public final String channelId;
        public final String defaultVolume;

        public ChannelSpec(String name, String soundBase, String channelId, String defaultVolume) {
            Intrinsics.checkNotNullParameter(name, "nome");
            Intrinsics.checkNotNullParameter(soundBase, "base");
            Intrinsics.checkNotNullParameter(channelId, "canal");
            Intrinsics.checkNotNullParameter(defaultVolume, "original");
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
     * Builds a fresh map from each category key to its stored volume key, or to the spec's default
     * when nothing is stored.
     */
    public final Map loadSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");

        Map specs = channelSpecs;
        Map linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(specs.size()));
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
     * Each value is the channel id for the key's current volume, as chosen by channelIdFor.
     */
    public final Map loadVolumeLabels(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");

        Map settings = loadSettings(context);

        Map linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(settings.size()));
        for (Map.Entry entry : (Set<Map.Entry>) settings.entrySet()) {
            Object key = entry.getKey();
            String settingKey = (String) entry.getKey();
            String volume = (String) entry.getValue();
            NotificationSoundManager manager = INSTANCE;
            ChannelSpec channelSpec = (ChannelSpec) channelSpecs.get(settingKey);
            Intrinsics.checkNotNull(channelSpec);
            linkedHashMap.put(key, manager.channelIdFor(channelSpec, volume));
        }
        return linkedHashMap;
    }

    /**
     * Takes a map from category key to requested volume key. Missing, non-String or unknown
     * values, and values equal to the current one, are skipped; below API 26 or without a
     * NotificationManager nothing changes.
     */
    public final Map applyVolumeSettings(Context context, Map map) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(map, "pedido");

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
            if (volumeLabels.containsKey(str)) {

                if (!Intrinsics.areEqual(str, settings.get(settingKey))) {
                    // An exception is swallowed per key, leaving that key's stored volume
                    // unchanged while the other keys proceed.
                    try {
                        String channelIdFor = channelIdFor(channelSpec, str);

                        Object obj = settings.get(settingKey);
                        Intrinsics.checkNotNull(obj);
                        // The channel now in use supplies importance, sound on or off, and
                        // vibration; the base channel is the fallback when that one is gone.
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelIdFor(channelSpec, (String) obj));
                        if (notificationChannel == null) {
                            notificationChannel = notificationManager.getNotificationChannel(channelSpec.getChannelId());
                        }
                        // The default volume reuses the spec's base channel id, so nothing is
                        // created for it.
                        if (!Intrinsics.areEqual(str, channelSpec.getDefaultVolume())) {
                            // Example: the chat spec at alto is named Mensagens do chat (volume
                            // alto); importance falls back to IMPORTANCE_HIGH when no earlier
                            // channel exists.
                            NotificationChannel channel = new NotificationChannel(channelIdFor, channelSpec.getName() + " (volume " + volumeLabels.get(str) + ")", notificationChannel != null ? notificationChannel.getImportance() : NotificationManager.IMPORTANCE_HIGH);
                            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                            // keep a silent channel silent
                            if (notificationChannel == null || notificationChannel.getSound() != null) {
                                // The sound is this package's raw resource soundBase_volume, e.g.
                                // soundBase_alto for alto.
                                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channelSpec.getSoundBase() + "_" + str), audioAttributes);
                            } else {
                                channel.setSound(null, null);
                            }
                            channel.enableVibration(notificationChannel != null ? notificationChannel.shouldVibrate() : true);
                            notificationManager.createNotificationChannel(channel);
                        }
                        // Nothing is deleted or saved unless the target channel exists, which for
                        // the default volume means the base channel must already be present.
                        if (notificationManager.getNotificationChannel(channelIdFor) != null) {
                            // Only a per-volume channel is deleted, never the base one. Example:
                            // baixo to alto keeps the base channel; a later alto to medio deletes
                            // soundBase_alto_v1.
                            if (!Intrinsics.areEqual(settings.get(settingKey), channelSpec.getDefaultVolume())) {
                                Object obj2 = settings.get(settingKey);
                                Intrinsics.checkNotNull(obj2);
                                notificationManager.deleteNotificationChannel(channelIdFor(channelSpec, (String) obj2));
                            }
                            // apply updates the in-memory preferences at once, so the final
                            // loadSettings already sees the new value.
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
     * Example for a spec whose default is baixo: baixo gives its channelId, while medio gives
     * soundBase_medio_v1.
     */
    public final String channelIdFor(ChannelSpec spec, String volumeKey) {
        return Intrinsics.areEqual(volumeKey, spec.getDefaultVolume()) ? spec.getChannelId() : spec.getSoundBase() + "_" + volumeKey + "_v1";
    }

    public final SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sons_notificacao", Context.MODE_PRIVATE);
    }
}
