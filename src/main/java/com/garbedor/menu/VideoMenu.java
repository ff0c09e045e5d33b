/*
 * Drives a chest-style inventory menu through which a player controls one video screen: a main
 * menu with three video sources and playback buttons, a settings page, and a paged, sortable list
 * of local, Bilibili and Douyin videos and image sets. Each open menu is recorded per player in a
 * static map, and one listener instance with no screen receives every click, drag and close event,
 * looks up the player's menu in that map and acts on that menu's screen and fields. Every page
 * switch first calls close(), which removes the map entry before the window closes, then builds a
 * fresh inventory, registers it and shows it. A static lock map lets only one online player use a
 * given screen's menu at a time; the lock is freed when the registered page is closed directly.
 * Bilibili and Douyin entries are scanned from directories under the plugin data folder into
 * static caches shared by all menus, while local videos come from the video manager.
 */
package com.garbedor.menu;

import com.garbedor.MCVPlugin;
import com.garbedor.manager.ConfigManager;
import com.garbedor.model.VideoFile;
import com.garbedor.model.VideoScreen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * 视频选择菜单
 * 提供主菜单、设置菜单和视频列表界面
 */
public class VideoMenu implements Listener {

    /**
     * Titles are display text only; the event handlers tell pages apart by the isVideoList and
     * isSettingsMenu flags and by the identity of the inventory object, never by comparing these
     * strings.
     */
    private static final String MAIN_MENU_TITLE = ChatColor.GOLD + "MCV 主菜单";
    private static final String VIDEO_LIST_TITLE = ChatColor.GOLD + "本地视频列表";
    private static final String SETTINGS_MENU_TITLE = ChatColor.GOLD + "更多设置";
    
    // 存储每个玩家当前打开的菜单
    private static final Map<Player, VideoMenu> openMenus = new HashMap<>();
    
    // B站视频缓存
    private static final Map<String, VideoFile> bilibiliVideoCache = new HashMap<>();
    
    // 抖音视频缓存
    private static final Map<String, VideoFile> douyinVideoCache = new HashMap<>();
    
    // 抖音图集缓存（记录哪些是图集）
    private static final Map<String, Boolean> douyinImageSetCache = new HashMap<>();
    
    // 抖音图集的图片数量缓存
    private static final Map<String, Integer> douyinImageCountCache = new HashMap<>();
    
    // 抖音提供者缓存
    private static final Map<String, String> douyinProviderCache = new HashMap<>();
    
    // 抖音图集音频转码状态缓存
    private static final Map<String, Boolean> douyinAudioTranscodeCache = new HashMap<>();
    
    // 存储屏幕与锁定玩家的映射
    private static final Map<VideoScreen, Player> screenLocks = new HashMap<>();
    
    // 随机对象
    private static final Random random = new Random();

    // 菜单布局
    private static final int MENU_SIZE = 54; // 6行
    /**
     * Slots 0 to 44 inclusive are the first five rows, 45 slots in all, matching VIDEOS_PER_PAGE;
     * the click handler treats any candle or painting inside this range as a list entry.
     */
    private static final int VIDEO_START_SLOT = 0;
    private static final int VIDEO_END_SLOT = 44; // 前5行
    private static final int VIDEOS_PER_PAGE = 45;

    // 功能按钮位置
    private static final int SORT_BUTTON_SLOT = 48; // 排序按钮位置
    /**
     * Slot 45 has a different role on each page: the settings repeater on the main menu, the back
     * or previous-page book on the list, and a plain gray pane in settings. Handlers separate them
     * by page flag and item type.
     */
    private static final int PAGE_BUTTON_SLOT = 45;
    /**
     * Slot 49 holds the play, pause or resume wool on the main menu and the back arrow in
     * settings; the list page leaves it empty, so clicks there stop at the air check in the click
     * handler.
     */
    private static final int PLAY_BUTTON_SLOT = 49;
    private static final int SIZE_MODE_SLOT = 50;
    /**
     * Slot 53 is the next-page arrow on the list and the restart ender pearl on the main menu; the
     * next-page handler checks the list flag and returns first, so list clicks there never restart
     * playback.
     */
    private static final int NEXT_PAGE_SLOT = 53;

    // 蜡烛颜色数组
    private static final Material[] CANDLE_COLORS = {
        Material.WHITE_CANDLE,
        Material.ORANGE_CANDLE,
        Material.MAGENTA_CANDLE,
        Material.LIGHT_BLUE_CANDLE,
        Material.YELLOW_CANDLE,
        Material.LIME_CANDLE,
        Material.PINK_CANDLE,
        Material.GRAY_CANDLE,
        Material.LIGHT_GRAY_CANDLE,
        Material.CYAN_CANDLE,
        Material.PURPLE_CANDLE,
        Material.BLUE_CANDLE,
        Material.BROWN_CANDLE,
        Material.GREEN_CANDLE,
        Material.RED_CANDLE,
        Material.BLACK_CANDLE
    };

    /**
     * Source of the video manager, config manager and resource pack manager. On the listener
     * instance this is the copy the click handler uses for config and resource pack calls.
     */
    private final MCVPlugin plugin;
    /**
     * Screen this menu controls. It is null only for the listener instance built by
     * registerListener, which exists to receive events and does not open pages itself.
     */
    private final VideoScreen screen;
    /**
     * Inventory of the page currently shown; replaced every time a page is built, and compared by
     * reference in the event handlers to decide whether an event belongs to this menu.
     */
    private Inventory inventory;
    /**
     * Both flags false means the main menu is shown; each page builder sets them before filling
     * slots, and the click handler dispatches on them.
     */
    private boolean isVideoList = false;
    private boolean isSettingsMenu = false;
    /**
     * Zero-based list page, shown to the player as currentPage + 1; openMainMenu resets it to 0
     * and openVideoList stores whatever page it is given.
     */
    private int currentPage = 0;
    /**
     * Last non-gallery video picked through this menu; list entries whose VideoFile equals it are
     * drawn in gold with a star. Picking an image set leaves this unchanged.
     */
    private VideoFile selectedVideo = null;

    /**
     * 排序模式枚举
     */
    public enum SortMode {
        /**
         * Declaration order is the sort button's cycle: NAME, TIME, SIZE, DURATION, then back to
         * NAME with the direction flipped.
         */
        NAME("名称"),
        TIME("时间"),
        SIZE("大小"),
        DURATION("时长");
        
        /**
         * Label shown on the sort button, in its lore and in the chat message after a change.
         */
        private final String displayName;
        
        SortMode(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }

    // 排序模式
    private SortMode sortMode = SortMode.NAME;
    /**
     * True sorts smallest, earliest or alphabetically first; it only flips when the sort cycle
     * wraps from the last mode back to NAME.
     */
    private boolean sortAscending = true;
    
    // 删除模式
    private boolean deleteMode = false;
    private String pendingDeleteVideo = null; // 待删除的视频名称（第一次点击）
    /**
     * Delete mode and the pending target live in static per-player maps, so they persist across
     * page turns, folder changes and different screens until toggled off or a deletion succeeds.
     */
    private static final Map<Player, Boolean> playerDeleteMode = new HashMap<>(); // 每个玩家独立的删除模式
    /**
     * Holds the plain name from the first click in delete mode; a second click on an entry with
     * the same name confirms the deletion.
     */
    private static final Map<Player, String> playerPendingDelete = new HashMap<>(); // 每个玩家待删除的视频

    /**
     * Only stores references; no inventory exists until open() or one of the page builders runs.
     */
    public VideoMenu(MCVPlugin plugin, VideoScreen screen) {
        this.plugin = plugin;
        this.screen = screen;
    }

    /**
     * 为玩家打开菜单
     */
    public void open(Player player) {
        // 检查锁定状态
        if (screen != null) {
            // A lock held by another player blocks opening only while that player is online; an
            // offline holder's lock is simply overwritten by the put below. With a null screen no
            // locking happens at all.
            Player lockedPlayer = screenLocks.get(screen);
            if (lockedPlayer != null && lockedPlayer != player && lockedPlayer.isOnline()) {
                player.sendMessage(ChatColor.RED + "此屏幕菜单正在被 " + lockedPlayer.getName() + " 使用中，请稍后再试");
                playErrorSound(player);
                return;
            }
            // 锁定屏幕
            screenLocks.put(screen, player);
        }
        
        // The main menu is the first page every time; building it also clears the page flags and
        // page number left from an earlier visit.
        openMainMenu(player);
    }

    /**
     * 打开主菜单
     */
    private void openMainMenu(Player player) {
        // 关闭可能打开的旧菜单
        if (openMenus.containsKey(player)) {
            // close() removes the map entry before closing the window, so the InventoryCloseEvent
            // it triggers finds no registered menu and the screen lock stays held while one page
            // replaces another.
            openMenus.get(player).close(player);
        }

        // Marks the main menu so the click handler routes slots 0 to 2 to the source lists and
        // skips the list and settings branches.
        isVideoList = false;
        isSettingsMenu = false;
        currentPage = 0;

        // 主菜单大小为 54 格
        inventory = Bukkit.createInventory(null, MENU_SIZE, MAIN_MENU_TITLE);

        // 第一个格子：本地视频
        ItemStack localVideoItem = new ItemStack(Material.WHITE_SHULKER_BOX);
        ItemMeta meta = localVideoItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "本地视频");

            // 获取视频数量和硬盘占用
            List<VideoFile> videos = plugin.getVideoManager().getAllVideos();
            // The count comes from the video manager's list, while the size is summed from .mp4
            // files directly in its video folder, so the two figures are gathered independently of
            // each other.
            long totalSize = calculateTotalVideoSize();
            String sizeStr = formatFileSize(totalSize);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "视频数量: " + ChatColor.WHITE + videos.size());
            lore.add(ChatColor.GRAY + "硬盘占用: " + ChatColor.WHITE + sizeStr);
            lore.add("");
            lore.add(ChatColor.YELLOW + "点击打开视频列表");
            meta.setLore(lore);
            localVideoItem.setItemMeta(meta);
        }
        // Slots 0, 1 and 2 must keep these three shulker box colours, because the click handler
        // checks both slot and material before opening a list.
        inventory.setItem(0, localVideoItem);

        // 第二个格子：Bilibili视频
        ItemStack bilibiliVideoItem = new ItemStack(Material.PINK_SHULKER_BOX);
        ItemMeta bilibiliMeta = bilibiliVideoItem.getItemMeta();
        if (bilibiliMeta != null) {
            bilibiliMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "Bilibili视频");

            // 获取Bilibili视频数量和硬盘占用
            File bilibiliDir = new File(plugin.getDataFolder(), "bilibili");
            int bilibiliCount = 0;
            long bilibiliSize = 0;
            if (bilibiliDir.exists() && bilibiliDir.isDirectory()) {
                // Only names ending in .mp4, in any letter case, directly inside the bilibili
                // directory are counted; for example a.MP4 counts but sub/b.mp4 does not.
                File[] files = bilibiliDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
                // listFiles returns null on an I/O error, which leaves both the count and the size
                // at zero.
                if (files != null) {
                    bilibiliCount = files.length;
                    for (File f : files) {
                        bilibiliSize += f.length();
                    }
                }
            }

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "视频数量: " + ChatColor.WHITE + bilibiliCount);
            lore.add(ChatColor.GRAY + "硬盘占用: " + ChatColor.WHITE + formatFileSize(bilibiliSize));
            lore.add("");
            lore.add(ChatColor.YELLOW + "点击打开视频列表");
            bilibiliMeta.setLore(lore);
            bilibiliVideoItem.setItemMeta(bilibiliMeta);
        }
        inventory.setItem(1, bilibiliVideoItem);

        // 第三个格子：抖音视频
        ItemStack douyinVideoItem = new ItemStack(Material.BLACK_SHULKER_BOX);
        ItemMeta douyinMeta = douyinVideoItem.getItemMeta();
        if (douyinMeta != null) {
            douyinMeta.setDisplayName(ChatColor.DARK_PURPLE + "抖音视频");

            // 获取抖音视频数量和硬盘占用
            File douyinDir = new File(plugin.getDataFolder(), "douyin");
            int douyinVideoCount = 0;
            int douyinImageSetCount = 0;
            long douyinSize = 0;
            if (douyinDir.exists() && douyinDir.isDirectory()) {
                File[] files = douyinDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        // A Douyin entry is either an .mp4 file or a directory of numbered images;
                        // other plain files at this level are ignored by the count and the size.
                        if (f.isFile() && f.getName().toLowerCase().endsWith(".mp4")) {
                            douyinVideoCount++;
                            douyinSize += f.length();
                        } else if (f.isDirectory()) {
                            // 统计图集目录
                            File[] images = f.listFiles((dir, name) ->
                                name.toLowerCase().matches("\\d+\\.(webp|jpg|jpeg|png)")
                            );
                            // A directory counts as an image set only if it holds at least one
                            // name such as 1.jpg or 12.webp; only those images plus audio.mp3 add
                            // to the size here, so cover.jpg or other extra files are left out.
                            if (images != null && images.length > 0) {
                                douyinImageSetCount++;
                                for (File img : images) {
                                    douyinSize += img.length();
                                }
                                // 加上图集音频文件的大小
                                File audioFile = new File(f, "audio.mp3");
                                if (audioFile.exists()) {
                                    douyinSize += audioFile.length();
                                }
                            }
                        }
                    }
                }
            }

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "视频数量: " + ChatColor.WHITE + douyinVideoCount);
            lore.add(ChatColor.GRAY + "图集数量: " + ChatColor.WHITE + douyinImageSetCount);
            lore.add(ChatColor.GRAY + "硬盘占用: " + ChatColor.WHITE + formatFileSize(douyinSize));
            lore.add("");
            lore.add(ChatColor.YELLOW + "点击打开视频列表");
            douyinMeta.setLore(lore);
            douyinVideoItem.setItemMeta(douyinMeta);
        }
        inventory.setItem(2, douyinVideoItem);

        // 底部装饰：绿色方块
        for (int i = 46; i <= 47; i++) {
            // Both slots are set again further down, 46 by the size button and 47 by another pane,
            // so this loop's items are replaced before the menu is shown.
            ItemStack greenBlock = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
            ItemMeta greenMeta = greenBlock.getItemMeta();
            if (greenMeta != null) {
                // A single space gives the pane a blank tooltip name instead of the material name.
                greenMeta.setDisplayName(" ");
                greenBlock.setItemMeta(greenMeta);
            }
            inventory.setItem(i, greenBlock);
        }

        // 设置按钮（更多设置）
        ItemStack settingsButton = new ItemStack(Material.REPEATER);
        ItemMeta settingsMeta = settingsButton.getItemMeta();
        if (settingsMeta != null) {
            settingsMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "更多设置");
            List<String> settingsLore = new ArrayList<>();
            settingsLore.add(ChatColor.GRAY + "点击打开更多设置");
            settingsLore.add(ChatColor.GRAY + "包括操作广播、资源包音频等");
            settingsMeta.setLore(settingsLore);
            settingsButton.setItemMeta(settingsMeta);
        }
        // On the main menu slot 45 is the settings entry; the click handler recognises it by slot
        // 45 plus the REPEATER type, because the same slot holds a book on the list page.
        inventory.setItem(PAGE_BUTTON_SLOT, settingsButton);

        // 尺寸按钮
        ItemStack sizeButton = new ItemStack(Material.PAINTING);
        ItemMeta sizeMeta = sizeButton.getItemMeta();
        if (sizeMeta != null) {
            // The title shows the current mode and the lore also names the mode the next click
            // selects, taken from getNextSizeModeDisplayName.
            sizeMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "尺寸模式: " + screen.getSizeModeDisplayName());
            List<String> sizeLore = new ArrayList<>();
            sizeLore.add(ChatColor.GRAY + "当前模式: " + screen.getSizeModeDisplayName());
            sizeLore.add(ChatColor.GRAY + "点击切换到: " + getNextSizeModeDisplayName(screen.getSizeMode()));
            sizeLore.add("");
            sizeLore.add(ChatColor.YELLOW + "点击切换尺寸模式");
            sizeMeta.setLore(sizeLore);
            sizeButton.setItemMeta(sizeMeta);
        }
        // Slot 46 is matched in the click handler by the PAINTING type; image-set entries on the
        // list are paintings too, but they sit in slots 0 to 44 and so never reach that branch.
        inventory.setItem(46, sizeButton);
        
        // 装饰格子
        ItemStack greenDecor2 = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta greenMeta2 = greenDecor2.getItemMeta();
        if (greenMeta2 != null) {
            greenMeta2.setDisplayName(" ");
            greenDecor2.setItemMeta(greenMeta2);
        }
        inventory.setItem(47, greenDecor2);
        
        // 装饰格子6
        ItemStack greenDecor6 = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta greenMeta6 = greenDecor6.getItemMeta();
        if (greenMeta6 != null) {
            greenMeta6.setDisplayName(" ");
            greenDecor6.setItemMeta(greenMeta6);
        }
        inventory.setItem(48, greenDecor6);
        
        // 装饰格子7
        ItemStack greenDecor7 = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta greenMeta7 = greenDecor7.getItemMeta();
        if (greenMeta7 != null) {
            greenMeta7.setDisplayName(" ");
            greenDecor7.setItemMeta(greenMeta7);
        }
        inventory.setItem(50, greenDecor7);
        
        // 装饰格子8
        ItemStack greenDecor8 = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta greenMeta8 = greenDecor8.getItemMeta();
        if (greenMeta8 != null) {
            greenMeta8.setDisplayName(" ");
            greenDecor8.setItemMeta(greenMeta8);
        }
        inventory.setItem(51, greenDecor8);
        
        // 视频下载按钮
        ItemStack downloadButton = new ItemStack(Material.NAME_TAG);
        ItemMeta downloadMeta = downloadButton.getItemMeta();
        if (downloadMeta != null) {
            downloadMeta.setDisplayName(ChatColor.AQUA + "视频下载");
            List<String> downloadLore = new ArrayList<>();
            downloadLore.add(ChatColor.GRAY + "支持的平台:");
            downloadLore.add(ChatColor.WHITE + "bilibili.com / b23.tv");
            downloadLore.add("");
            downloadLore.add(ChatColor.YELLOW + "点击输入视频链接");
            downloadMeta.setLore(downloadLore);
            downloadButton.setItemMeta(downloadMeta);
        }
        // The click handler starts link entry from slot 52 only when the item is a NAME_TAG; the
        // list page has a gray pane in that slot.
        inventory.setItem(52, downloadButton);
        
        // 重新播放按钮
        ItemStack restartButton = new ItemStack(Material.ENDER_PEARL);
        ItemMeta restartMeta = restartButton.getItemMeta();
        if (restartMeta != null) {
            restartMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "重新播放");
            List<String> restartLore = new ArrayList<>();
            if (screen.getCurrentVideo() != null) {
                restartLore.add(ChatColor.GRAY + "当前视频: " + ChatColor.WHITE + screen.getCurrentVideo());
                restartLore.add("");
                restartLore.add(ChatColor.YELLOW + "点击从头重新播放");
            } else {
                restartLore.add(ChatColor.RED + "未选择视频");
                restartLore.add("");
                restartLore.add(ChatColor.GRAY + "请先选择一个视频");
            }
            restartMeta.setLore(restartLore);
            restartButton.setItemMeta(restartMeta);
        }
        // Slot 53 doubles as next-page on the list; restart is only triggered when the clicked
        // item is an ENDER_PEARL.
        inventory.setItem(53, restartButton);

        // 根据播放状态显示不同的按钮
        boolean isPlaying = screen.isPlaying();
        boolean isPaused = screen.isPaused();
        boolean hasVideo = screen.getCurrentVideo() != null;
        
        if (isPlaying) {
            // 播放中：显示暂停按钮（红色羊毛）
            ItemStack pauseButton = new ItemStack(Material.RED_WOOL);
            ItemMeta pauseMeta = pauseButton.getItemMeta();
            if (pauseMeta != null) {
                pauseMeta.setDisplayName(ChatColor.RED + "暂停播放");
                List<String> pauseLore = new ArrayList<>();
                pauseLore.add(ChatColor.GRAY + "当前播放: " + ChatColor.WHITE + screen.getCurrentVideo());
                // Shown as current over total frames, for example 120/3600.
                pauseLore.add(ChatColor.GRAY + "当前帧: " + ChatColor.WHITE + screen.getCurrentFrame() + "/" + screen.getTotalFrames());
                pauseLore.add("");
                pauseLore.add(ChatColor.YELLOW + "点击暂停视频");
                pauseMeta.setLore(pauseLore);
                pauseButton.setItemMeta(pauseMeta);
            }
            inventory.setItem(PLAY_BUTTON_SLOT, pauseButton);
        } else if (isPaused) {
            // 已暂停：显示继续播放按钮（黄色羊毛）
            ItemStack resumeButton = new ItemStack(Material.YELLOW_WOOL);
            ItemMeta resumeMeta = resumeButton.getItemMeta();
            if (resumeMeta != null) {
                resumeMeta.setDisplayName(ChatColor.YELLOW + "继续播放");
                List<String> resumeLore = new ArrayList<>();
                resumeLore.add(ChatColor.GRAY + "当前视频: " + ChatColor.WHITE + screen.getCurrentVideo());
                resumeLore.add(ChatColor.GRAY + "暂停位置: " + ChatColor.WHITE + screen.getCurrentFrame() + "/" + screen.getTotalFrames());
                resumeLore.add("");
                resumeLore.add(ChatColor.YELLOW + "点击继续播放");
                resumeMeta.setLore(resumeLore);
                resumeButton.setItemMeta(resumeMeta);
            }
            inventory.setItem(PLAY_BUTTON_SLOT, resumeButton);
        } else {
            // 未播放：显示开始播放按钮（绿色羊毛）
            ItemStack playButton = new ItemStack(Material.GREEN_WOOL);
            ItemMeta playMeta = playButton.getItemMeta();
            if (playMeta != null) {
                if (hasVideo) {
                    playMeta.setDisplayName(ChatColor.GREEN + "开始播放");
                    List<String> playLore = new ArrayList<>();
                    playLore.add(ChatColor.GRAY + "当前选择: " + ChatColor.WHITE + screen.getCurrentVideo());
                    playLore.add(ChatColor.GRAY + "帧数: " + ChatColor.WHITE + screen.getTotalFrames());
                    playLore.add("");
                    playLore.add(ChatColor.YELLOW + "点击播放视频");
                    playMeta.setLore(playLore);
                } else {
                    // With no current video the green wool is only informational; clicking it just
                    // prints a reminder to choose something first.
                    playMeta.setDisplayName(ChatColor.GRAY + "播放详情");
                    List<String> playLore = new ArrayList<>();
                    playLore.add(ChatColor.RED + "未选择视频");
                    playLore.add("");
                    playLore.add(ChatColor.GRAY + "请先点击箱子选择视频");
                    playMeta.setLore(playLore);
                }
                playButton.setItemMeta(playMeta);
            }
            inventory.setItem(PLAY_BUTTON_SLOT, playButton);
        }

        // 注册并打开菜单
        openMenus.put(player, this);
        // The menu is registered before the window opens, so a close event for any window replaced
        // by this one compares against the new inventory and does not unregister this menu.
        player.openInventory(inventory);
    }

    /**
     * 打开设置菜单
     */
    private void openSettingsMenu(Player player) {
        // 关闭可能打开的旧菜单
        if (openMenus.containsKey(player)) {
            // Same unregister-then-close step as the main menu, which keeps the screen lock while
            // switching to settings.
            openMenus.get(player).close(player);
        }

        // currentPage is left untouched, so returning through the main menu resets it but nothing
        // here does.
        isVideoList = false;
        isSettingsMenu = true;

        // 设置菜单大小为 54 格
        inventory = Bukkit.createInventory(null, MENU_SIZE, SETTINGS_MENU_TITLE);

        // 填充所有格子为灰色玻璃板
        for (int i = 0; i < MENU_SIZE; i++) {
            // Every slot starts as a gray pane, so clicks on unused slots hit a real item and end
            // at the settings branch's final return instead of the air check.
            ItemStack glassPane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta meta = glassPane.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(" ");
                glassPane.setItemMeta(meta);
            }
            inventory.setItem(i, glassPane);
        }

        // 操作广播设置按钮
        ItemStack broadcastButton = new ItemStack(Material.BELL);
        ItemMeta broadcastMeta = broadcastButton.getItemMeta();
        if (broadcastMeta != null) {
            // Treated as off when the menu has no screen; the click handler also skips the toggle
            // in that case.
            boolean broadcastEnabled = screen != null && screen.isBroadcastEnabled();
            broadcastMeta.setDisplayName((broadcastEnabled ? ChatColor.GREEN : ChatColor.RED) + "操作广播: " + (broadcastEnabled ? "开启" : "关闭"));
            List<String> broadcastLore = new ArrayList<>();
            broadcastLore.add(ChatColor.GRAY + "开启后，操作信息会广播给");
            broadcastLore.add(ChatColor.GRAY + "屏幕范围内的所有玩家");
            broadcastLore.add("");
            broadcastLore.add(ChatColor.GRAY + "广播内容包括：");
            broadcastLore.add(ChatColor.WHITE + "- 视频播放/暂停/继续");
            broadcastLore.add(ChatColor.WHITE + "- 视频选择");
            broadcastLore.add(ChatColor.WHITE + "- 视频重播");
            broadcastLore.add("");
            broadcastLore.add(ChatColor.YELLOW + "点击切换状态");
            broadcastMeta.setLore(broadcastLore);
            broadcastButton.setItemMeta(broadcastMeta);
        }
        inventory.setItem(10, broadcastButton);

        // 音频来源设置按钮
        ItemStack audioSourceButton = new ItemStack(Material.JUKEBOX);
        ItemMeta audioSourceMeta = audioSourceButton.getItemMeta();
        if (audioSourceMeta != null) {
            String sourceName = screen.getAudioSourceDisplayName();
            audioSourceMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "音频来源: " + ChatColor.WHITE + sourceName);
            List<String> audioSourceLore = new ArrayList<>();
            audioSourceLore.add(ChatColor.GRAY + "当前: " + sourceName);
            audioSourceLore.add("");
            audioSourceLore.add(ChatColor.GRAY + "玩家 - 音频播放给每个玩家");
            audioSourceLore.add(ChatColor.GRAY + "屏幕 - 音频播放给屏幕附近");
            audioSourceLore.add("");
            audioSourceLore.add(ChatColor.YELLOW + "点击切换");
            audioSourceMeta.setLore(audioSourceLore);
            audioSourceButton.setItemMeta(audioSourceMeta);
        }
        inventory.setItem(11, audioSourceButton);

        // 资源包音频开关按钮
        ItemStack audioPackButton = new ItemStack(Material.NOTE_BLOCK);
        ItemMeta audioMeta = audioPackButton.getItemMeta();
        if (audioMeta != null) {
            // This flag lives in the plugin's config manager, not on the screen, so it applies to
            // the play and restart checks of every screen.
            boolean audioEnabled = plugin.getConfigManager().isResourcePackAudioEnabled();
            audioMeta.setDisplayName((audioEnabled ? ChatColor.GREEN : ChatColor.RED) + "资源包音频: " + (audioEnabled ? "开启" : "关闭"));
            List<String> audioLore = new ArrayList<>();
            audioLore.add(ChatColor.GRAY + "开启后，播放视频时会发送");
            audioLore.add(ChatColor.GRAY + "音频资源包给玩家");
            audioLore.add("");
            audioLore.add(ChatColor.GRAY + "默认: " + (audioEnabled ? "开启" : "关闭"));
            audioLore.add(ChatColor.GRAY + "可在配置文件中修改");
            audioLore.add("");
            audioLore.add(ChatColor.YELLOW + "点击切换状态");
            audioMeta.setLore(audioLore);
            audioPackButton.setItemMeta(audioMeta);
        }
        inventory.setItem(12, audioPackButton);

        // 专场动画设置按钮
        ItemStack transitionButton = new ItemStack(Material.CLOCK);
        ItemMeta transitionMeta = transitionButton.getItemMeta();
        if (transitionMeta != null) {
            // The enum's display name feeds both title and lore; the click handler advances it by
            // ordinal and stores it by constant name.
            ConfigManager.TransitionType currentTransition = plugin.getConfigManager().getTransitionTypeEnum();
            transitionMeta.setDisplayName(ChatColor.AQUA + "图集专场动画: " + ChatColor.WHITE + currentTransition.getDisplayName());
            List<String> transitionLore = new ArrayList<>();
            transitionLore.add(ChatColor.GRAY + "当前: " + currentTransition.getDisplayName());
            transitionLore.add("");
            transitionLore.add(ChatColor.GRAY + "可用的专场效果:");
            transitionLore.add(ChatColor.WHITE + "- 无: 直接切换");
            transitionLore.add(ChatColor.WHITE + "- 淡入淡出: 渐变过渡");
            transitionLore.add(ChatColor.WHITE + "- 向左/右滑动: 水平滑动");
            transitionLore.add(ChatColor.WHITE + "- 向上/下滑动: 垂直滑动");
            transitionLore.add(ChatColor.WHITE + "- 放大/缩小: 缩放过渡");
            transitionLore.add("");
            transitionLore.add(ChatColor.YELLOW + "点击切换专场效果");
            transitionMeta.setLore(transitionLore);
            transitionButton.setItemMeta(transitionMeta);
        }
        inventory.setItem(14, transitionButton);

        // 专场动画时长设置按钮
        ItemStack transitionDurationButton = new ItemStack(Material.REPEATER);
        ItemMeta durationMeta = transitionDurationButton.getItemMeta();
        if (durationMeta != null) {
            int duration = plugin.getConfigManager().getTransitionDurationTicks();
            durationMeta.setDisplayName(ChatColor.LIGHT_PURPLE + "专场动画时长: " + ChatColor.WHITE + duration + " tick");
            List<String> durationLore = new ArrayList<>();
            // Ticks convert at 20 per second with one decimal, for example 15 ticks gives 0.75,
            // printed as 0.8 seconds.
            durationLore.add(ChatColor.GRAY + "当前: " + duration + " tick (" + String.format("%.1f", duration / 20.0) + "秒)");
            durationLore.add("");
            // The stated 1 to 40 range matches the clamp applied by the click handler for slot 15.
            durationLore.add(ChatColor.GRAY + "范围: 1-40 tick (0.05-2秒)");
            durationLore.add(ChatColor.GRAY + "推荐: 10-20 tick");
            durationLore.add("");
            durationLore.add(ChatColor.YELLOW + "左键 +5 tick");
            durationLore.add(ChatColor.YELLOW + "右键 -5 tick");
            durationMeta.setLore(durationLore);
            transitionDurationButton.setItemMeta(durationMeta);
        }
        inventory.setItem(15, transitionDurationButton);

        // 画面旋转设置按钮
        ItemStack rotationButton = new ItemStack(Material.COMPASS);
        ItemMeta rotationMeta = rotationButton.getItemMeta();
        if (rotationMeta != null) {
            // Read through the config manager each time the page is built, so a reload or a click
            // shows up on the next redraw.
            ConfigManager.RotationMode currentRotation = plugin.getConfigManager().getRotationModeEnum();
            rotationMeta.setDisplayName(ChatColor.GOLD + "画面旋转: " + ChatColor.WHITE + currentRotation.getDisplayName());
            List<String> rotationLore = new ArrayList<>();
            rotationLore.add(ChatColor.GRAY + "当前: " + currentRotation.getDisplayName());
            rotationLore.add("");
            rotationLore.add(ChatColor.GRAY + "适用于视频和图集");
            rotationLore.add("");
            rotationLore.add(ChatColor.GRAY + "可用的旋转选项:");
            rotationLore.add(ChatColor.WHITE + "- 不旋转: 原始方向");
            rotationLore.add(ChatColor.WHITE + "- 顺时针90°: 向右旋转");
            rotationLore.add(ChatColor.WHITE + "- 旋转180°: 倒置");
            rotationLore.add(ChatColor.WHITE + "- 逆时针90°: 向左旋转");
            rotationLore.add("");
            rotationLore.add(ChatColor.YELLOW + "点击切换旋转模式");
            rotationMeta.setLore(rotationLore);
            rotationButton.setItemMeta(rotationMeta);
        }
        inventory.setItem(16, rotationButton);

        // 重载配置文件按钮
        ItemStack reloadButton = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta reloadMeta = reloadButton.getItemMeta();
        if (reloadMeta != null) {
            reloadMeta.setDisplayName(ChatColor.YELLOW + "重载配置文件");
            List<String> reloadLore = new ArrayList<>();
            reloadLore.add(ChatColor.GRAY + "点击重载插件配置");
            reloadLore.add(ChatColor.GRAY + "包括资源包下载地址等");
            reloadLore.add("");
            reloadLore.add(ChatColor.YELLOW + "点击重载");
            reloadMeta.setLore(reloadLore);
            reloadButton.setItemMeta(reloadMeta);
        }
        // The click handler reloads and validates the config, then redraws this page so every
        // button shows the reloaded values.
        inventory.setItem(31, reloadButton);

        // 返回按钮
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(ChatColor.YELLOW + "返回主菜单");
            List<String> backLore = new ArrayList<>();
            backLore.add(ChatColor.GRAY + "点击返回主菜单");
            backMeta.setLore(backLore);
            backButton.setItemMeta(backMeta);
        }
        // Slot 49 in settings returns to the main menu; the settings branch handles it and returns
        // before the play handler could see that slot.
        inventory.setItem(49, backButton);

        // 注册并打开菜单
        openMenus.put(player, this);
        player.openInventory(inventory);
    }

    // 当前浏览的文件夹类型
    private String currentFolder = "videos";
    
    /**
     * 打开视频列表（指定页码和文件夹）
     */
    private void openVideoList(Player player, int page, String folder) {
        // The folder key is one of "videos", "bilibili" or "douyin"; every branch that reads it
        // treats any value other than the last two as the local folder.
        this.currentFolder = folder;
        // Delegates so that later page turns, sorting and refreshes reuse the stored folder
        // without passing it again.
        openVideoList(player, page);
    }
    
    /**
     * 打开视频列表（指定页码）
     */
    private void openVideoList(Player player, int page) {
        // 关闭可能打开的旧菜单
        if (openMenus.containsKey(player)) {
            // Unregisters the previous page first so the resulting close event keeps the screen
            // lock.
            openMenus.get(player).close(player);
        }

        // 根据文件夹类型重新扫描并显示
        if ("bilibili".equals(currentFolder)) {
            // Rescanning happens on every list open, including page turns, re-sorting and
            // refreshes. The size before and after tells how many entries the scan added, for
            // example 12 cached then 15 gives a message about 3 new videos.
            int previousCount = bilibiliVideoCache.size();
            scanBilibiliVideos();
            int currentCount = bilibiliVideoCache.size();
            if (currentCount > previousCount) {
                player.sendMessage(ChatColor.GREEN + "检测到 " + (currentCount - previousCount) + " 个新视频！");
            }
        } else if ("douyin".equals(currentFolder)) {
            // For Douyin the count covers videos and image sets together, hence the message speaks
            // of new content rather than videos.
            int previousCount = douyinVideoCache.size();
            scanDouyinVideos();
            int currentCount = douyinVideoCache.size();
            if (currentCount > previousCount) {
                player.sendMessage(ChatColor.GREEN + "检测到 " + (currentCount - previousCount) + " 个新内容！");
            }
        } else {
            // 本地文件夹，使用VideoManager
            int previousCount = plugin.getVideoManager().getAllVideos().size();
            plugin.getVideoManager().scanVideos();
            int currentCount = plugin.getVideoManager().getAllVideos().size();
            if (currentCount > previousCount) {
                player.sendMessage(ChatColor.GREEN + "检测到 " + (currentCount - previousCount) + " 个新视频！");
            }
        }

        isVideoList = true;
        // Callers keep the index in range: the previous page is requested only from a page above
        // 0, and the next page only while page + 1 is below the page count.
        currentPage = page;

        // The title only labels the source; pages are recognised by the flags and inventory
        // identity, not by this text.
        String title = "bilibili".equals(currentFolder) ? 
            ChatColor.LIGHT_PURPLE + "Bilibili视频列表" : 
            "douyin".equals(currentFolder) ? ChatColor.DARK_PURPLE + "抖音视频列表" : VIDEO_LIST_TITLE;
        inventory = Bukkit.createInventory(null, MENU_SIZE, title);

        // The sorted list is computed again in the next-page handler; both use the same folder and
        // sort fields, so their page counts agree.
        List<VideoFile> videos = getSortedVideos();
        // Page 2 of 100 entries gives startIndex 90 and endIndex min(135, 100) = 100, so slots 0
        // to 9 are filled and the rest of the grid stays empty.
        int startIndex = page * VIDEOS_PER_PAGE;
        int endIndex = Math.min(startIndex + VIDEOS_PER_PAGE, videos.size());

        // 显示当前页的视频
        for (int i = startIndex; i < endIndex; i++) {
            int slot = VIDEO_START_SLOT + (i - startIndex);
            VideoFile video = videos.get(i);
            // Selection is matched with equals against selectedVideo, not by name, and decides the
            // gold title and star line.
            ItemStack item = createVideoItem(video, video.equals(selectedVideo));
            inventory.setItem(slot, item);
        }

        // 计算总页数
        int totalPages = (int) Math.ceil((double) videos.size() / VIDEOS_PER_PAGE);
        // An empty list still reports one page, so the lore reads page 1 of 1.
        if (totalPages == 0) totalPages = 1;

        // 返回主菜单按钮
        ItemStack backButton = new ItemStack(Material.BOOK);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(ChatColor.YELLOW + "返回主菜单");
            List<String> backLore = new ArrayList<>();
            backLore.add(ChatColor.GRAY + "当前第 " + (currentPage + 1) + " 页");
            backLore.add(ChatColor.GRAY + "共 " + totalPages + " 页");
            backMeta.setLore(backLore);
            backButton.setItemMeta(backMeta);
        }
        // Slot 45 here goes back one page, or to the main menu from page 0; the lore only reports
        // the position.
        inventory.setItem(PAGE_BUTTON_SLOT, backButton);

        // 排序按钮
        ItemStack sortButton = new ItemStack(Material.BOOKSHELF);
        ItemMeta sortMeta = sortButton.getItemMeta();
        if (sortMeta != null) {
            sortMeta.setDisplayName(ChatColor.AQUA + "排序: " + sortMode.getDisplayName());
            List<String> sortLore = new ArrayList<>();
            // The arrow after the mode name shows the direction: up for ascending, down for
            // descending.
            sortLore.add(ChatColor.GRAY + "当前排序: " + sortMode.getDisplayName() + (sortAscending ? " ↑" : " ↓"));
            sortLore.add("");
            sortLore.add(ChatColor.YELLOW + "点击切换排序方式");
            sortLore.add(ChatColor.GRAY + "名称 - 按文件名排序");
            sortLore.add(ChatColor.GRAY + "时间 - 按修改时间排序");
            sortLore.add(ChatColor.GRAY + "大小 - 按文件大小排序");
            sortLore.add(ChatColor.GRAY + "时长 - 按视频时长排序");
            sortMeta.setLore(sortLore);
            sortButton.setItemMeta(sortMeta);
        }
        // Slot 48 is handled only together with the list flag, because the main menu puts a pane
        // there.
        inventory.setItem(SORT_BUTTON_SLOT, sortButton);
        
        // 底部装饰
        for (int i = 46; i <= 47; i++) {
            ItemStack greenBlock = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
            ItemMeta greenMeta = greenBlock.getItemMeta();
            if (greenMeta != null) {
                greenMeta.setDisplayName(" ");
                greenBlock.setItemMeta(greenMeta);
            }
            inventory.setItem(i, greenBlock);
        }
        for (int i = 51; i <= 52; i++) {
            ItemStack greenBlock = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
            ItemMeta greenMeta = greenBlock.getItemMeta();
            if (greenMeta != null) {
                greenMeta.setDisplayName(" ");
                greenBlock.setItemMeta(greenMeta);
            }
            inventory.setItem(i, greenBlock);
        }

        // 下一页按钮
        ItemStack nextPageButton = new ItemStack(Material.ARROW);
        ItemMeta nextMeta = nextPageButton.getItemMeta();
        if (nextMeta != null) {
            nextMeta.setDisplayName(ChatColor.YELLOW + "下一页");
            List<String> nextLore = new ArrayList<>();
            nextLore.add(ChatColor.GRAY + "当前第 " + (currentPage + 1) + " 页");
            nextLore.add(ChatColor.GRAY + "共 " + totalPages + " 页");
            // On the last page the arrow is greyed out and marked as the end; the click handler
            // separately refuses to advance past it.
            if (currentPage + 1 >= totalPages) {
                nextMeta.setDisplayName(ChatColor.GRAY + "下一页");
                nextLore.add(ChatColor.RED + "已到达最后一页");
            } else {
                nextLore.add(ChatColor.YELLOW + "点击进入下一页");
            }
            nextMeta.setLore(nextLore);
            nextPageButton.setItemMeta(nextMeta);
        }
        inventory.setItem(NEXT_PAGE_SLOT, nextPageButton);

        // 获取玩家的删除模式状态
        boolean isDeleteMode = playerDeleteMode.getOrDefault(player, false);

        // 删除模式切换按钮
        ItemStack deleteButton = new ItemStack(Material.TNT);
        ItemMeta deleteMeta = deleteButton.getItemMeta();
        if (deleteMeta != null) {
            if (isDeleteMode) {
                deleteMeta.setDisplayName(ChatColor.RED + "删除模式: 开启");
                // 添加发光效果
                deleteMeta.addEnchant(Enchantment.LURE, 1, true);
                List<String> deleteLore = new ArrayList<>();
                deleteLore.add(ChatColor.RED + "点击视频进行删除");
                deleteLore.add(ChatColor.GRAY + "需要点击两次确认");
                deleteLore.add("");
                deleteLore.add(ChatColor.YELLOW + "再次点击关闭删除模式");
                deleteMeta.setLore(deleteLore);
            } else {
                deleteMeta.setDisplayName(ChatColor.GRAY + "删除模式: 关闭");
                List<String> deleteLore = new ArrayList<>();
                deleteLore.add(ChatColor.GRAY + "点击开启删除模式");
                deleteLore.add(ChatColor.GRAY + "开启后点击视频可删除");
                deleteMeta.setLore(deleteLore);
            }
            deleteButton.setItemMeta(deleteMeta);
        }
        // Slot 50 carries the TNT only on the list page; the main menu places a pane there and the
        // handler also requires the list flag.
        inventory.setItem(50, deleteButton);

        // 注册并打开菜单
        openMenus.put(player, this);
        player.openInventory(inventory);
    }

    /**
     * 获取排序后的视频列表
     */
    private List<VideoFile> getSortedVideos() {
        List<VideoFile> videos;
        // Each branch yields a fresh list, so sorting never reorders a cache map's values or the
        // video manager's own list.
        if ("bilibili".equals(currentFolder)) {
            videos = getBilibiliVideos();
        } else if ("douyin".equals(currentFolder)) {
            videos = getDouyinVideos();
        } else {
            videos = new ArrayList<>(plugin.getVideoManager().getAllVideos());
        }
        
        Comparator<VideoFile> comparator;
        switch (sortMode) {
            case TIME:
                // Image sets sort by the modification time of their directory.
                comparator = Comparator.comparingLong(v -> v.getFile().lastModified());
                break;
            case SIZE:
                comparator = Comparator.comparingLong(v -> v.getFile().length());
                break;
            case DURATION:
                // Image sets carry three seconds per image as their duration, so they sort among
                // videos by that figure, for example 10 images rank like a 30-second video.
                comparator = Comparator.comparingDouble(VideoFile::getDuration);
                break;
            case NAME:
            default:
                // String natural order is case-sensitive: every uppercase letter sorts before
                // every lowercase one, so "Zoo" comes before "apple".
                comparator = Comparator.comparing(VideoFile::getName);
                break;
        }
        
        // Reversing keeps the same key; descending applies to whichever mode is active.
        if (!sortAscending) {
            comparator = comparator.reversed();
        }
        
        videos.sort(comparator);
        return videos;
    }

    /**
     * 创建视频物品
     */
    private ItemStack createVideoItem(VideoFile video, boolean isSelected) {
        // 检查是否是图集（抖音图片视频）
        boolean isImageSet = "douyin".equals(currentFolder) && isDouyinImageSet(video.getName());
        
        // 随机蜡烛颜色
        Material candleType = CANDLE_COLORS[random.nextInt(CANDLE_COLORS.length)];
        
        // 图集使用画
        Material itemType = isImageSet ? Material.PAINTING : candleType;
        // Paintings mark image sets and one of the sixteen candle colours marks a video; the click
        // handler accepts exactly these types in slots 0 to 44. The colour is drawn again on every
        // render and carries no meaning.
        ItemStack item = new ItemStack(itemType);
        
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The click handler recovers the name with ChatColor.stripColor, so this name is the
            // lookup key for both selection and deletion.
            meta.setDisplayName((isSelected ? ChatColor.GOLD : ChatColor.WHITE) + video.getName());

            // 获取文件信息
            // 图集的大小为目录中各文件大小之和
            File[] setFiles = isImageSet ? video.getFile().listFiles() : null;
            // For an image set every direct child counts, including audio.mp3 and any other file
            // in it; if listing the directory fails, or for a video, the single file's length is
            // used.
            long fileSize = setFiles != null ? Arrays.stream(setFiles).mapToLong(File::length).sum()
                    : video.getFile().length();
            // Transcode state comes from files in the cache folder and audio state from the
            // resource pack manager; neither is remembered between renders, so each list redraw
            // checks again.
            boolean isTranscoded = checkIfTranscoded(video);
            boolean hasAudioPack = checkIfAudioPackExists(video);

            long lastModified = video.getFile().lastModified();
            // Minute-precision timestamp in the JVM's default time zone.
            String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastModified));

            List<String> lore = new ArrayList<>();
            
            if (isImageSet) {
                // 图集信息
                int imageCount = getDouyinImageCount(video.getName());
                String provider = getDouyinProviderCached(video.getName());
                boolean audioTranscoded = isDouyinAudioTranscoded(video.getName());
                
                lore.add(ChatColor.GRAY + "类型: " + ChatColor.LIGHT_PURPLE + "图集");
                lore.add(ChatColor.GRAY + "图片数量: " + ChatColor.WHITE + imageCount + " 张");
                
                // 显示音频信息
                File audioFile = new File(video.getFile(), "audio.mp3");
                // The audio is opened with FFmpeg every time the item is built; any exception
                // while opening or reading shows "unknown" instead of breaking the list.
                if (audioFile.exists()) {
                    // 获取音频时长
                    try {
                        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(audioFile);
                        grabber.start();
                        // getLengthInTime is in microseconds, so 95,000,000 becomes 95.0 seconds
                        // and is shown as 01:35.
                        double duration = grabber.getLengthInTime() / 1000000.0;
                        grabber.stop();
                        lore.add(ChatColor.GRAY + "音频时长: " + ChatColor.WHITE + formatDuration(duration));
                    } catch (Exception e) {
                        lore.add(ChatColor.GRAY + "音频时长: " + ChatColor.WHITE + "未知");
                    }
                } else {
                    lore.add(ChatColor.GRAY + "音频时长: " + ChatColor.RED + "无音频");
                }
                
                lore.add(ChatColor.GRAY + "大小: " + ChatColor.WHITE + formatFileSize(fileSize));
                lore.add(ChatColor.GRAY + "修改: " + ChatColor.WHITE + timeStr);
                // The provider here comes from the cache filled during scanning, while the video
                // branch below reads the provider file on every render.
                if (provider != null && !provider.isEmpty()) {
                    lore.add(ChatColor.GRAY + "提供者: " + ChatColor.AQUA + provider);
                }
                
                // 显示音频转码状态（图集的音频转码）
                lore.add(ChatColor.GRAY + "音频转码: " + (audioTranscoded ? ChatColor.GREEN + "已完成" : ChatColor.YELLOW + "未完成"));
            } else {
                // 视频信息
                lore.add(ChatColor.GRAY + "类型: " + ChatColor.AQUA + "视频");
                lore.add(ChatColor.GRAY + "分辨率: " + ChatColor.WHITE + video.getWidth() + "x" + video.getHeight());
                lore.add(ChatColor.GRAY + "帧数: " + ChatColor.WHITE + video.getFrameCount());
                lore.add(ChatColor.GRAY + "时长: " + ChatColor.WHITE + video.getFormattedDuration());
                lore.add(ChatColor.GRAY + "大小: " + ChatColor.WHITE + formatFileSize(fileSize));
                lore.add(ChatColor.GRAY + "修改: " + ChatColor.WHITE + timeStr);
                
                // 显示视频提供者（如果有）
                String provider = getVideoProvider(video.getName());
                if (provider != null && !provider.isEmpty()) {
                    lore.add(ChatColor.GRAY + "提供者: " + ChatColor.AQUA + provider);
                }
                
                // 显示转码状态
                lore.add(ChatColor.GRAY + "转码: " + (isTranscoded ? ChatColor.GREEN + "已完成" : ChatColor.YELLOW + "未完成"));
                
                // 显示音频状态
                lore.add(ChatColor.GRAY + "音频: " + (hasAudioPack ? ChatColor.GREEN + "已完成" : ChatColor.YELLOW + "未完成"));
            }

            lore.add("");
            // Selected entries get a star instead of the click hint; image sets never get it,
            // since only videos are stored in selectedVideo.
            if (isSelected) {
                lore.add(ChatColor.GOLD + "★ 当前选择");
            } else {
                lore.add(ChatColor.YELLOW + "点击选择此" + (isImageSet ? "图集" : "视频"));
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    // 读取视频提供者信息
    private String getVideoProvider(String videoName) {
        // 从提供者文件读取视频提供者信息
        File providerFile = new File(plugin.getDataFolder(), "video_providers.yml");
        // Without a provider file there is simply no provider line in the lore.
        if (!providerFile.exists()) {
            return null;
        }
        
        try {
            // The file is read line by line on every call, so each rendered list entry costs one
            // read; the first matching line wins.
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(providerFile, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Blank lines and lines starting with # are skipped as comments.
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    
                    int colonIndex = line.indexOf(':');
                    // The key is the text before the first colon, so "clip: uploader" maps clip to
                    // uploader; a line starting with a colon has index 0 and is ignored, and a
                    // name containing a colon can never match.
                    if (colonIndex > 0) {
                        String name = line.substring(0, colonIndex).trim();
                        if (name.equals(videoName)) {
                            // Everything after the first colon, trimmed, is the value, so any
                            // further colons stay in the provider text.
                            return line.substring(colonIndex + 1).trim();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // 忽略错误
        }
        
        return null;
    }

    /**
     * 检查视频是否已转码
     */
    private boolean checkIfTranscoded(VideoFile video) {
        // 检查缓存目录中是否有转码后的文件
        File cacheFolder = plugin.getVideoManager().getCacheFolder();
        // A null or missing cache folder means nothing is reported as transcoded.
        if (cacheFolder == null || !cacheFolder.exists()) {
            return false;
        }

        // 查找以视频名开头的转码文件
        File[] cacheFiles = cacheFolder.listFiles((dir, name) ->
            name.startsWith(video.getName() + "_") && name.endsWith(".mp4")
        );

        // A file such as clip_128x72.mp4 counts as a transcode of clip; a partial
        // clip_128x72.mp4.part does not, because the name must end in .mp4.
        return cacheFiles != null && cacheFiles.length > 0;
    }

    /**
     * 检查音频Resource Pack是否存在
     */
    private boolean checkIfAudioPackExists(VideoFile video) {
        // Delegates entirely to the resource pack manager, keyed by the entry's name.
        return plugin.getResourcePackManager().hasAudioResourcePack(video.getName());
    }

    /**
     * 计算所有视频的总硬盘占用
     */
    private long calculateTotalVideoSize() {
        long totalSize = 0;
        File videoFolder = plugin.getVideoManager().getVideoFolder();
        if (videoFolder != null && videoFolder.exists()) {
            // Only files directly in the video folder whose names end in .mp4, in any letter case,
            // are counted; other extensions add nothing.
            File[] files = videoFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
            if (files != null) {
                for (File file : files) {
                    totalSize += file.length();
                }
            }
        }
        return totalSize;
    }

    /**
     * 扫描Bilibili视频目录，把新视频加入缓存
     */
    private void scanBilibiliVideos() {
        File bilibiliDir = new File(plugin.getDataFolder(), "bilibili");
        if (bilibiliDir.exists() && bilibiliDir.isDirectory()) {
            File[] files = bilibiliDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
            if (files != null) {
                for (File file : files) {
                    // 去掉 .mp4 后缀作为视频名称
                    String videoName = file.getName().substring(0, file.getName().length() - 4);
                    // The key is the file name minus its last four characters, so clip.MP4 becomes
                    // clip. Names already cached are skipped, so only new files are probed, and a
                    // file replaced under the same name keeps its earlier info.
                    if (!bilibiliVideoCache.containsKey(videoName)) {
                        try {
                            // A null result adds nothing, so the same file is probed again on the
                            // next scan.
                            VideoFile video = plugin.getVideoManager().loadVideoInfoFromFile(file);
                            if (video != null) {
                                bilibiliVideoCache.put(videoName, video);
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("无法加载Bilibili视频信息: " + file.getName() + " - " + e.getMessage());
                            // 读取失败时使用默认信息
                            VideoFile video = new VideoFile(videoName, file, 0, 0, 0, 0.0, 20.0);
                            bilibiliVideoCache.put(videoName, video);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取所有Bilibili视频
     */
    private List<VideoFile> getBilibiliVideos() {
        // A copy of the cache values in HashMap order; getSortedVideos sorts it.
        return new ArrayList<>(bilibiliVideoCache.values());
    }

    /**
     * 根据名称获取Bilibili视频
     */
    private VideoFile getBilibiliVideoByName(String name) {
        // Keyed by the name without .mp4, which is also the display name of list entries.
        return bilibiliVideoCache.get(name);
    }

    /**
     * 扫描抖音目录（视频文件和图集目录），更新缓存
     */
    private void scanDouyinVideos() {
        File douyinDir = new File(plugin.getDataFolder(), "douyin");
        // A missing directory leaves every Douyin cache as it was.
        if (!douyinDir.exists() || !douyinDir.isDirectory()) {
            return;
        }
        File[] files = douyinDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".mp4")) {
                // 普通视频
                String videoName = file.getName().substring(0, file.getName().length() - 4);
                // New .mp4 files are probed once and flagged as not being an image set in the
                // parallel flag map.
                if (!douyinVideoCache.containsKey(videoName)) {
                    try {
                        VideoFile video = plugin.getVideoManager().loadVideoInfoFromFile(file);
                        if (video != null) {
                            douyinVideoCache.put(videoName, video);
                            douyinImageSetCache.put(videoName, false);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("无法加载抖音视频信息: " + file.getName() + " - " + e.getMessage());
                        // 读取失败时使用默认信息
                        VideoFile video = new VideoFile(videoName, file, 0, 0, 0, 0.0, 20.0);
                        douyinVideoCache.put(videoName, video);
                        douyinImageSetCache.put(videoName, false);
                    }
                }
            } else if (file.isDirectory()) {
                // 图集目录
                String setName = file.getName();
                // Directory names are cache keys directly. A set is cached only once it holds a
                // numbered image, so an empty directory is looked at again on every scan.
                if (!douyinVideoCache.containsKey(setName)) {
                    File[] images = file.listFiles((dir, name) ->
                        name.toLowerCase().matches("\\d+\\.(webp|jpg|jpeg|png)")
                    );
                    File audioFile = new File(file, "audio.mp3");
                    int imageCount = images != null ? images.length : 0;
                    if (imageCount > 0) {
                        // 每张图片按 3 秒计算时长
                        VideoFile video = new VideoFile(setName, file, 0, 0, imageCount, imageCount * 3.0, 0.33);
                        douyinVideoCache.put(setName, video);
                        douyinImageSetCache.put(setName, true);
                        douyinImageCountCache.put(setName, imageCount);
                        // The provider is read from douyin_providers.yml only when the set is
                        // first cached; later edits to that file appear only after the entry
                        // leaves the cache.
                        String provider = getDouyinProvider(setName);
                        if (provider != null) {
                            douyinProviderCache.put(setName, provider);
                        }
                        // Audio counts as ready when audio.mp3 exists in the set directory.
                        douyinAudioTranscodeCache.put(setName, audioFile.exists());
                    }
                } else {
                    // 已缓存的图集：刷新图片数量和音频状态
                    File[] images = file.listFiles((dir, name) ->
                        name.toLowerCase().matches("\\d+\\.(webp|jpg|jpeg|png)")
                    );
                    int imageCount = images != null ? images.length : 0;
                    // For a cached name the image count and audio flag are refreshed on every
                    // scan, while the cached VideoFile keeps the count and duration it was built
                    // with.
                    douyinImageCountCache.put(setName, imageCount);
                    File audioFile = new File(file, "audio.mp3");
                    douyinAudioTranscodeCache.put(setName, audioFile.exists());
                }
            }
        }
    }

    /**
     * 从提供者文件读取抖音内容的提供者
     */
    private String getDouyinProvider(String setName) {
        File providerFile = new File(plugin.getDataFolder(), "douyin_providers.yml");
        if (!providerFile.exists()) {
            return null;
        }
        
        // Same "name: provider" format, comment rule and first-match rule as the video provider
        // file.
        try {
            try (BufferedReader reader = new BufferedReader(
                    new FileReader(providerFile, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    
                    int colonIndex = line.indexOf(':');
                    if (colonIndex > 0) {
                        String name = line.substring(0, colonIndex).trim();
                        if (name.equals(setName)) {
                            return line.substring(colonIndex + 1).trim();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // 忽略错误
        }
        
        return null;
    }

    /**
     * 获取所有抖音视频和图集
     */
    private List<VideoFile> getDouyinVideos() {
        // A copy of the values, mixing videos and image sets in HashMap order.
        return new ArrayList<>(douyinVideoCache.values());
    }

    /**
     * 根据名称获取抖音视频或图集
     */
    private VideoFile getDouyinVideoByName(String name) {
        return douyinVideoCache.get(name);
    }

    /**
     * 检查是否是抖音图集
     */
    private boolean isDouyinImageSet(String name) {
        // Names never scanned as image sets count as ordinary videos.
        return douyinImageSetCache.getOrDefault(name, false);
    }

    /**
     * 获取抖音图集的图片数量
     */
    private int getDouyinImageCount(String name) {
        // Zero for names that were never scanned as image sets.
        return douyinImageCountCache.getOrDefault(name, 0);
    }

    /**
     * 获取缓存的抖音提供者
     */
    private String getDouyinProviderCached(String name) {
        // Null when no provider line was found when the set was cached.
        return douyinProviderCache.get(name);
    }

    /**
     * 检查抖音图集的音频是否已转码
     */
    private boolean isDouyinAudioTranscoded(String name) {
        // False for names that were never scanned.
        return douyinAudioTranscodeCache.getOrDefault(name, false);
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long bytes) {
        // Thresholds are powers of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", 5,242,880 gives
        // "5.0 MB" and 3,221,225,472 gives "3.00 GB".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
    
    /**
     * 格式化时长（mm:ss）
     */
    private String formatDuration(double seconds) {
        // Fractions are dropped and minutes are not capped at 59: 125.7 gives "02:05" and 3725
        // gives "62:05".
        int totalSeconds = (int) Math.floor(seconds);
        int minutes = totalSeconds / 60;
        int secs = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, secs);
    }

    /**
     * 获取下一个尺寸模式的显示名称
     */
    private String getNextSizeModeDisplayName(VideoScreen.SizeMode currentMode) {
        // Returns the label of the mode after currentMode in the order ADAPT, STRETCH, FILL, then
        // ADAPT again; any other mode gives "unknown".
        switch (currentMode) {
            case ADAPT:
                return "拉伸";
            case STRETCH:
                return "填充";
            case FILL:
                return "适应";
            default:
                return "未知";
        }
    }

    /**
     * 广播操作信息给屏幕范围内的所有玩家
     * @param player 操作的玩家
     * @param action 操作描述
     */
    private void broadcastAction(Player player, String action) {
        // The listener instance has no screen, so broadcasts happen only when called on a
        // per-screen menu, as the click handler does.
        if (screen == null) return;

        // 检查是否启用了操作广播
        if (!screen.isBroadcastEnabled()) return;

        // The range is the configured view distance in blocks, measured in a straight line from
        // the screen centre.
        int viewDistance = plugin.getConfigManager().getViewDistance();
        Location screenCenter = screen.getCenter();
        if (screenCenter == null) return;

        // 遍历屏幕所在世界的玩家
        for (Player nearbyPlayer : screenCenter.getWorld().getPlayers()) {
            // 检查玩家是否在屏幕范围内
            if (nearbyPlayer.getLocation().distance(screenCenter) <= viewDistance) {
                // Iterating only the screen world's players keeps distance() within one world; the
                // acting player also gets the message when in range.
                nearbyPlayer.sendMessage(ChatColor.GOLD + "[MCV] " + ChatColor.WHITE +
                    player.getName() + " " + action);
            }
        }
    }

    /**
     * 关闭菜单
     */
    public void close(Player player) {
        // Unregisters first, so the close event that closeInventory triggers finds no menu and the
        // screen lock is kept while another page replaces this one.
        openMenus.remove(player);
        // Only closes the window if it still shows this menu's inventory, so a player who has
        // since opened something else is left alone.
        if (player.getOpenInventory().getTopInventory().equals(inventory)) {
            player.closeInventory();
        }
    }

    // URL输入等待状态
    private static final Map<Player, Boolean> waitingForUrl = new HashMap<>();
    
    // 点击冷却时间（毫秒）
    private static final Map<Player, Long> lastClickTime = new HashMap<>();
    /**
     * Applies per player to every click in a menu page, measured from the last accepted click; a
     * rejected click does not reset the timer.
     */
    private static final long CLICK_COOLDOWN = 1500; // 1.5秒冷却时间
    
    /**
     * 检查玩家是否正在等待输入URL
     */
    public static boolean isWaitingForUrl(Player player) {
        // A player counts as waiting only when an entry exists and is true; the download button
        // sets it and clearWaitingForUrl removes it.
        return waitingForUrl.containsKey(player) && waitingForUrl.get(player);
    }
    
    /**
     * 清除玩家的URL等待状态
     */
    public static void clearWaitingForUrl(Player player) {
        waitingForUrl.remove(player);
    }

    /**
     * 处理背包点击事件
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // Menus are found through the per-player map, so this handler on the screenless listener
        // acts on whichever menu the player opened.
        VideoMenu menu = openMenus.get(player);
        if (menu == null || menu.inventory == null) return;
        // getInventory is the view's top inventory; comparing it by reference ties the event to
        // the page actually shown.
        if (event.getInventory() != menu.inventory) return;

        // Cancelling before the clicked-inventory check also blocks shift-clicks and other moves
        // from the player's own inventory into the menu.
        event.setCancelled(true); // 防止物品被移动

        // Clicks in the player's own inventory are cancelled but not treated as button presses.
        if (event.getClickedInventory() != menu.inventory) return;

        // 检查点击冷却时间
        long currentTime = System.currentTimeMillis();
        Long lastTime = lastClickTime.get(player);
        // For example a click 1,000 ms after the last accepted one is rejected, while one at 1,500
        // ms or later is accepted.
        if (lastTime != null && currentTime - lastTime < CLICK_COOLDOWN) {
            player.sendMessage(ChatColor.RED + "操作过快，请稍后再试");
            return;
        }
        // The time is stored before the slot is inspected, so a click on an empty slot also starts
        // a new cooldown.
        lastClickTime.put(player, currentTime);

        int slot = event.getSlot();
        ItemStack clickedItem = event.getCurrentItem();

        // Empty slots end here; this is why slot 49 on the list page and unfilled list slots do
        // nothing.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        // 主菜单的处理
        if (!menu.isVideoList && !menu.isSettingsMenu) {
            // 本地视频按钮
            if (slot == 0 && clickedItem.getType() == Material.WHITE_SHULKER_BOX) {
                // Each source opens page 0 of its list; the folder key chosen here decides
                // scanning, title, sorting source and lookups until another source is picked.
                playClickSound(player);
                menu.openVideoList(player, 0, "videos");
                return;
            }
            // Bilibili视频按钮
            if (slot == 1 && clickedItem.getType() == Material.PINK_SHULKER_BOX) {
                playClickSound(player);
                menu.openVideoList(player, 0, "bilibili");
                return;
            }
            // 抖音视频按钮
            if (slot == 2 && clickedItem.getType() == Material.BLACK_SHULKER_BOX) {
                playClickSound(player);
                menu.openVideoList(player, 0, "douyin");
                return;
            }
        }

        // 处理设置菜单的点击
        if (menu.isSettingsMenu) {
            // 操作广播设置按钮
            if (slot == 10 && clickedItem.getType() == Material.BELL) {
                // Needs a screen; after the toggle the settings page is redrawn so the bell shows
                // the new state.
                playClickSound(player);
                if (menu.screen != null) {
                    boolean currentState = menu.screen.isBroadcastEnabled();
                    menu.screen.setBroadcastEnabled(!currentState);
                    player.sendMessage(ChatColor.GREEN + "操作广播已" + (!currentState ? "开启" : "关闭"));
                    menu.openSettingsMenu(player);
                }
                return;
            }

            // 音频来源设置按钮
            if (slot == 11 && clickedItem.getType() == Material.JUKEBOX) {
                playClickSound(player);
                if (menu.screen != null) {
                    // cycleAudioSource decides the next source; the message reads the result back
                    // from the screen.
                    menu.screen.cycleAudioSource();
                    player.sendMessage(ChatColor.GREEN + "音频来源已切换为: " + ChatColor.WHITE + menu.screen.getAudioSourceDisplayName());
                    menu.openSettingsMenu(player);
                }
                return;
            }

            // 资源包音频开关按钮
            if (slot == 12 && clickedItem.getType() == Material.NOTE_BLOCK) {
                playClickSound(player);
                // A config-level flag, so the play and restart checks on every screen see the new
                // value.
                boolean currentState = plugin.getConfigManager().isResourcePackAudioEnabled();
                plugin.getConfigManager().setResourcePackAudioEnabled(!currentState);
                player.sendMessage(ChatColor.GREEN + "资源包音频已" + (!currentState ? "开启" : "关闭"));
                menu.openSettingsMenu(player);
                return;
            }

            // 专场动画设置按钮
            if (slot == 14 && clickedItem.getType() == Material.CLOCK) {
                playClickSound(player);
                ConfigManager.TransitionType[] types = ConfigManager.TransitionType.values();
                ConfigManager.TransitionType current = plugin.getConfigManager().getTransitionTypeEnum();
                // Wraps to the first type after the last: ordinal n − 1 of n types goes back to 0.
                int nextIndex = (current.ordinal() + 1) % types.length;
                ConfigManager.TransitionType nextType = types[nextIndex];
                // Saved as the enum constant's name rather than its display label.
                plugin.getConfigManager().setTransitionType(nextType.name());
                player.sendMessage(ChatColor.GREEN + "专场动画已切换为: " + ChatColor.WHITE + nextType.getDisplayName());
                menu.openSettingsMenu(player);
                return;
            }

            // 专场动画时长设置按钮
            if (slot == 15 && clickedItem.getType() == Material.REPEATER) {
                playClickSound(player);
                int currentDuration = plugin.getConfigManager().getTransitionDurationTicks();
                int newDuration;
                // Any click that is not a left click lowers the value: 38 + 5 is clamped to 40, 3
                // − 5 is clamped to 1, and 1 + 5 gives 6.
                if (event.isLeftClick()) {
                    newDuration = Math.min(40, currentDuration + 5);
                } else {
                    newDuration = Math.max(1, currentDuration - 5);
                }
                plugin.getConfigManager().setTransitionDurationTicks(newDuration);
                player.sendMessage(ChatColor.GREEN + "专场动画时长已设置为: " + ChatColor.WHITE + newDuration + " tick (" + String.format("%.1f", newDuration / 20.0) + "秒)");
                menu.openSettingsMenu(player);
                return;
            }

            // 画面旋转设置按钮
            if (slot == 16 && clickedItem.getType() == Material.COMPASS) {
                playClickSound(player);
                ConfigManager.RotationMode[] modes = ConfigManager.RotationMode.values();
                ConfigManager.RotationMode current = plugin.getConfigManager().getRotationModeEnum();
                int nextIndex = (current.ordinal() + 1) % modes.length;
                ConfigManager.RotationMode nextMode = modes[nextIndex];
                plugin.getConfigManager().setRotationMode(nextMode.name());
                player.sendMessage(ChatColor.GREEN + "画面旋转已切换为: " + ChatColor.WHITE + nextMode.getDisplayName());
                menu.openSettingsMenu(player);
                return;
            }

            // 重载配置文件按钮
            if (slot == 31 && clickedItem.getType() == Material.WRITABLE_BOOK) {
                playClickSound(player);
                try {
                    // 重载配置
                    plugin.getConfigManager().reload();
                    
                    // 验证配置
                    List<String> errors = plugin.getConfigManager().validateConfig();
                    // Validation errors are listed as warnings after reload has already run; an
                    // exception from reload or validation skips to the failure message instead.
                    if (errors.isEmpty()) {
                        // 配置正确，显示成功信息
                        playSuccessSound(player);
                        player.sendMessage(ChatColor.GREEN + "========== 配置重载成功 ==========");
                        player.sendMessage(ChatColor.GRAY + "视频文件夹: " + ChatColor.WHITE + plugin.getConfigManager().getVideoFolder());
                        player.sendMessage(ChatColor.GRAY + "帧率: " + ChatColor.WHITE + plugin.getConfigManager().getFps() + " FPS");
                        player.sendMessage(ChatColor.GRAY + "循环播放: " + ChatColor.WHITE + (plugin.getConfigManager().isLoop() ? "开启" : "关闭"));
                        player.sendMessage(ChatColor.GRAY + "转码线程: " + ChatColor.WHITE + plugin.getConfigManager().getTranscodeThreads());
                        player.sendMessage(ChatColor.GRAY + "可视距离: " + ChatColor.WHITE + plugin.getConfigManager().getViewDistance() + " 格");
                        player.sendMessage(ChatColor.GRAY + "资源包端口: " + ChatColor.WHITE + plugin.getConfigManager().getResourcePackPort());
                        player.sendMessage(ChatColor.GRAY + "专场动画: " + ChatColor.WHITE + plugin.getConfigManager().getTransitionTypeEnum().getDisplayName());
                        player.sendMessage(ChatColor.GRAY + "画面旋转: " + ChatColor.WHITE + plugin.getConfigManager().getRotationModeEnum().getDisplayName());
                        
                        // 显示资源包IP列表
                        List<String> hosts = plugin.getConfigManager().getResourcePackHosts();
                        player.sendMessage(ChatColor.GRAY + "资源包IP (" + hosts.size() + "个):");
                        for (int i = 0; i < hosts.size(); i++) {
                            // Each host is listed with the single configured port, numbered from
                            // 1.
                            player.sendMessage(ChatColor.WHITE + "  " + (i + 1) + ". " + hosts.get(i) + ":" + plugin.getConfigManager().getResourcePackPort());
                        }
                        player.sendMessage(ChatColor.GREEN + "=========================================");
                    } else {
                        // 配置有错误，显示警告信息
                        player.sendMessage(ChatColor.RED + "========== 配置重载成功(有警告) ==========");
                        for (String error : errors) {
                            player.sendMessage(ChatColor.YELLOW + "⚠ " + error);
                        }
                        player.sendMessage(ChatColor.GRAY + "请修改 config.yml 后重新重载");
                        player.sendMessage(ChatColor.RED + "=========================================");
                    }
                } catch (Exception e) {
                    playErrorSound(player);
                    player.sendMessage(ChatColor.RED + "✗ 配置文件重载失败: " + e.getMessage());
                }
                // Runs after success, warnings and failure alike, redrawing settings with the
                // current values.
                menu.openSettingsMenu(player);
                return;
            }

            // 返回主菜单按钮
            if (slot == 49 && clickedItem.getType() == Material.ARROW) {
                playClickSound(player);
                menu.openMainMenu(player);
                return;
            }
            
            // Any other settings click ends here, so the list and main-menu handlers below never
            // see settings slots.
            return;
        }

        // 视频列表的处理
        // 上一页/返回主菜单按钮
        if (slot == PAGE_BUTTON_SLOT && menu.isVideoList) {
            // From page 0 the book returns to the main menu, otherwise it goes back one page
            // keeping folder and sort order.
            playClickSound(player);
            if (menu.currentPage > 0) {
                menu.openVideoList(player, menu.currentPage - 1);
            } else {
                menu.openMainMenu(player);
            }
            return;
        }

        // 排序按钮
        if (slot == SORT_BUTTON_SLOT && menu.isVideoList) {
            playClickSound(player);
            // 切换排序模式
            SortMode[] modes = SortMode.values();
            // For example at DURATION ascending, (3 + 1) % 4 = 0, so the mode becomes NAME and the
            // order flips to descending.
            int nextIndex = (menu.sortMode.ordinal() + 1) % modes.length;
            if (nextIndex == 0) {
                // 如果回到第一个模式，则切换升序/降序
                menu.sortAscending = !menu.sortAscending;
            }
            menu.sortMode = modes[nextIndex];
            // Stays on the same page number after re-sorting; the message is sent after redrawing
            // and reads the updated fields.
            menu.openVideoList(player, menu.currentPage);
            player.sendMessage(ChatColor.GREEN + "排序方式: " + menu.sortMode.getDisplayName() + (menu.sortAscending ? " ↑" : " ↓"));
            return;
        }

        // 下一页按钮
        if (slot == NEXT_PAGE_SLOT && menu.isVideoList) {
            // 检查是否有下一页
            List<VideoFile> videos = menu.getSortedVideos();
            // Uses the cached lists without rescanning; on the last page nothing happens and no
            // sound plays.
            int totalPages = (int) Math.ceil((double) videos.size() / VIDEOS_PER_PAGE);
            if (menu.currentPage + 1 < totalPages) {
                playClickSound(player);
                menu.openVideoList(player, menu.currentPage + 1);
            }
            return;
        }

        // 尺寸模式按钮
        if (slot == 46 && clickedItem.getType() == Material.PAINTING) {
            // No list flag is checked, but on the list page slot 46 holds a pane, so only the main
            // menu's painting reaches this branch.
            playClickSound(player);
            menu.screen.cycleSizeMode();
            // 如果已有视频，重新渲染画面
            if (menu.screen.getCurrentVideo() != null) {
                // 获取当前帧并重新渲染
                int currentFrame = menu.screen.getCurrentFrame();
                // Redraws the current frame so the new size mode shows at once, even while paused
                // or stopped.
                menu.screen.renderFrame(currentFrame);
            } else {
                // 没有视频时重新显示 Logo
                menu.screen.showLogo();
            }
            // 重新打开菜单
            if (menu.isVideoList) {
                menu.openVideoList(player, menu.currentPage);
            } else {
                menu.openMainMenu(player);
            }
            player.sendMessage(ChatColor.GREEN + "尺寸模式已切换为: " + menu.screen.getSizeModeDisplayName());
            return;
        }
        // Settings entry on the main menu; on the list page slot 45 is already handled above, and
        // its book would fail the REPEATER check anyway.
        if (slot == PAGE_BUTTON_SLOT && clickedItem.getType() == Material.REPEATER) {
            playClickSound(player);
            menu.openSettingsMenu(player);
            return;
        }

        // 播放/暂停按钮
        if (slot == PLAY_BUTTON_SLOT) {
            // 检查全局操作冷却
            if (!menu.screen.canClickPlayPause()) {
                // Three gates run before any action: the screen's own play/pause cooldown shared
                // by all players, a video that is still loading, and audio that is still
                // transcoding.
                playErrorSound(player);
                player.sendMessage(ChatColor.RED + "操作过快，请稍后再试");
                return;
            }
            
            // 检查加载状态
            if (menu.screen.isLoadingVideo()) {
                playErrorSound(player);
                player.sendMessage(ChatColor.YELLOW + "视频正在加载中，请稍候...");
                return;
            }
            
            // 检查转码状态
            if (menu.screen.isTranscodingAudio()) {
                playErrorSound(player);
                player.sendMessage(ChatColor.YELLOW + "音频正在转码中，请稍候...");
                return;
            }
            
            // The click is recorded on the screen only after every gate has passed, so rejected
            // clicks record nothing there.
            playClickSound(player);
            // 记录点击时间
            menu.screen.recordPlayPauseClick();
            
            // A playing gallery is stopped rather than paused, while a video is paused and can be
            // resumed from slot 49.
            if (menu.screen.isPlaying()) {
                // 播放中：图集停止，视频暂停
                if (menu.screen.isGallery()) {
                    menu.screen.stopGalleryPlayback();
                    player.sendMessage(ChatColor.YELLOW + "图集已停止");
                    menu.broadcastAction(player, "停止了图集播放");
                } else {
                    menu.screen.pausePlayback();
                    player.sendMessage(ChatColor.YELLOW + "视频已暂停");
                    menu.broadcastAction(player, "暂停了视频播放");
                }
                // 重新打开菜单以更新按钮状态
                menu.openMainMenu(player);
            } else if (menu.screen.isPaused()) {
                // 已暂停，继续播放
                menu.screen.resumePlayback();
                player.sendMessage(ChatColor.GREEN + "继续播放视频");
                menu.broadcastAction(player, "继续了视频播放");
                // Closing here goes straight through closeInventory with the menu still
                // registered, so the close handler unregisters it and releases the screen lock.
                player.closeInventory();
            } else {
                // 未播放，开始播放
                if (menu.screen.getCurrentVideo() != null) {
                    // 播放前检查：必须有一个人加载成功资源包才能播放
                    if (plugin.getConfigManager().isResourcePackAudioEnabled() &&
                        !plugin.getResourcePackManager().hasAtLeastOneLoaded()) {
                        // When resource-pack audio is on, playback needs at least one player with
                        // the pack loaded; this refusal keeps the menu open and plays no error
                        // sound.
                        player.sendMessage(ChatColor.RED + "必须有一个人加载资源包才能播放！");
                        player.sendMessage(ChatColor.YELLOW + "如不需要资源包请在主菜单关闭资源包音频");
                        return;
                    }
                    
                    if (menu.screen.isGallery()) {
                        menu.screen.startGalleryPlayback();
                        player.sendMessage(ChatColor.GREEN + "开始播放图集");
                        menu.broadcastAction(player, "开始播放图集: " + menu.screen.getCurrentVideo());
                    } else {
                        // 启用资源包音频时带音频播放
                        if (plugin.getConfigManager().isResourcePackAudioEnabled()) {
                            // Videos play with audio only when the global resource-pack audio flag
                            // is on; galleries start the same way either way.
                            menu.screen.startPlaybackWithAudio();
                        } else {
                            menu.screen.startPlayback();
                        }
                        player.sendMessage(ChatColor.GREEN + "开始播放视频");
                        menu.broadcastAction(player, "开始播放视频: " + menu.screen.getCurrentVideo());
                    }
                    // Closing after starting releases the screen lock, as with resume.
                    player.closeInventory();
                } else {
                    player.sendMessage(ChatColor.RED + "请先选择一个视频或图集");
                }
            }
            return;
        }

        // 重新播放按钮
        if (slot == 53 && clickedItem.getType() == Material.ENDER_PEARL) {
            if (menu.screen.getCurrentVideo() != null) {
                // 播放前检查：必须有一个人加载成功资源包才能播放
                if (plugin.getConfigManager().isResourcePackAudioEnabled() &&
                    !plugin.getResourcePackManager().hasAtLeastOneLoaded()) {
                    playErrorSound(player);
                    player.sendMessage(ChatColor.RED + "必须有一个人加载资源包才能播放！");
                    player.sendMessage(ChatColor.YELLOW + "如不需要资源包请在主菜单关闭资源包音频");
                    return;
                }
                
                playClickSound(player);
                // Restart checks only the resource-pack gate above, not the screen's play/pause
                // cooldown, loading or transcoding state.
                menu.screen.restartPlayback();
                if (menu.screen.isGallery()) {
                    player.sendMessage(ChatColor.LIGHT_PURPLE + "重新播放图集");
                    menu.broadcastAction(player, "重新播放图集: " + menu.screen.getCurrentVideo());
                } else {
                    player.sendMessage(ChatColor.LIGHT_PURPLE + "重新播放视频");
                    menu.broadcastAction(player, "重新播放视频: " + menu.screen.getCurrentVideo());
                }
                player.closeInventory();
            } else {
                playErrorSound(player);
                player.sendMessage(ChatColor.RED + "请先选择一个视频或图集");
            }
            return;
        }

        // 视频下载按钮
        if (slot == 52 && clickedItem.getType() == Material.NAME_TAG) {
            playClickSound(player);
            // The menu closes so the player's next chat line can be taken as the link; the flag
            // set below marks that state.
            player.closeInventory();
            player.sendMessage(ChatColor.AQUA + "========== 视频下载 ==========");
            player.sendMessage(ChatColor.GRAY + "支持的平台:");
            player.sendMessage(ChatColor.WHITE + "  - bilibili.com / b23.tv");
            player.sendMessage(ChatColor.WHITE + "  - douyin.com / v.douyin.com");
            player.sendMessage(ChatColor.GRAY + "支持抖音口令和分享链接");
            player.sendMessage(ChatColor.GRAY + "请在聊天框输入视频链接或口令");
            player.sendMessage(ChatColor.YELLOW + "输入 'cancel' 取消");
            player.sendMessage(ChatColor.AQUA + "==============================");
            // 标记玩家正在等待输入URL
            waitingForUrl.put(player, true);
            return;
        }

        // 删除模式切换按钮
        if (slot == 50 && clickedItem.getType() == Material.TNT && menu.isVideoList) {
            // Toggling in either direction also drops any pending first click, so a half-confirmed
            // deletion does not carry over.
            playClickSound(player);
            // 切换玩家的删除模式
            boolean currentMode = playerDeleteMode.getOrDefault(player, false);
            playerDeleteMode.put(player, !currentMode);
            // 清除待删除状态
            playerPendingDelete.remove(player);
            if (!currentMode) {
                player.sendMessage(ChatColor.RED + "删除模式已开启");
                player.sendMessage(ChatColor.GRAY + "点击视频进行删除（需要点击两次确认）");
            } else {
                player.sendMessage(ChatColor.GREEN + "删除模式已关闭");
            }
            // 重新打开菜单以更新按钮状态
            menu.openVideoList(player, menu.currentPage);
            return;
        }

        // 视频选择和删除（视频列表中的蜡烛或画）
        if (menu.isVideoList && slot >= VIDEO_START_SLOT && slot <= VIDEO_END_SLOT) {
            // 检查是否是蜡烛或画（图集）
            Material type = clickedItem.getType();
            // Rejects panes and other items in slots 0 to 44; since the candle colour is random
            // per render, every colour in the array has to be accepted.
            boolean isCandle = false;
            for (Material candle : CANDLE_COLORS) {
                if (type == candle) {
                    isCandle = true;
                    break;
                }
            }
            // 检查是否是图集（使用画）
            boolean isPainting = (type == Material.PAINTING);
            
            if (!isCandle && !isPainting) return;

            ItemMeta meta = clickedItem.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                // Removes the colour prefix added when the item was built, leaving the plain name
                // used for lookup and for delete confirmation.
                String videoName = ChatColor.stripColor(meta.getDisplayName());
                
                // 检查是否在删除模式
                boolean isDeleteMode = playerDeleteMode.getOrDefault(player, false);
                
                if (isDeleteMode) {
                    // 删除模式：需要点击两次确认
                    String pendingDelete = playerPendingDelete.get(player);
                    // A second click confirms only if it hits the same name; clicking a different
                    // entry replaces the pending target and asks again.
                    if (videoName.equals(pendingDelete)) {
                        // 第二次点击，确认删除
                        playSuccessSound(player);
                        // If deletion fails, delete mode and the pending name stay set, so another
                        // click on the same entry tries again.
                        boolean deleted = deleteVideo(player, videoName, menu.currentFolder);
                        if (deleted) {
                            playerPendingDelete.remove(player);
                            playerDeleteMode.put(player, false);
                            menu.openVideoList(player, menu.currentPage);
                        }
                        return;
                    } else {
                        // 第一次点击，记录待删除
                        playerPendingDelete.put(player, videoName);
                        // The image-set wording depends on the Douyin flag cache, so it can only
                        // apply inside the Douyin list.
                        boolean isImageSet = "douyin".equals(menu.currentFolder) && menu.isDouyinImageSet(videoName);
                        player.sendMessage(ChatColor.YELLOW + "你确定要删除名为 " + ChatColor.WHITE + videoName + ChatColor.YELLOW + (isImageSet ? " 的图集吗？" : " 的视频吗？"));
                        player.sendMessage(ChatColor.GRAY + "再次点击该" + (isImageSet ? "图集" : "视频") + "确认删除");
                        return;
                    }
                }
                
                // 普通模式：选择视频/图集
                
                // 根据名称获取视频
                VideoFile video = null;
                // The lookup goes to the cache or manager that matches the current folder, keyed
                // by the display name; an unknown name does nothing.
                if ("bilibili".equals(menu.currentFolder)) {
                    video = menu.getBilibiliVideoByName(videoName);
                } else if ("douyin".equals(menu.currentFolder)) {
                    video = menu.getDouyinVideoByName(videoName);
                } else {
                    video = plugin.getVideoManager().getVideo(videoName);
                }

                if (video != null) {
                    playSuccessSound(player);
                    // 检查是否是图集
                    boolean isImageSet = "douyin".equals(menu.currentFolder) && menu.isDouyinImageSet(videoName);
                    
                    // 如果当前正在加载，提示将切换到新视频
                    if (menu.screen.isLoadingVideo()) {
                        player.sendMessage(ChatColor.YELLOW + "正在取消当前加载，切换到新" + (isImageSet ? "图集" : "视频") + "...");
                    }
                    
                    // Galleries load from their directory; only videos are remembered in
                    // selectedVideo for highlighting.
                    if (isImageSet) {
                        // 加载图集
                        menu.screen.loadGallery(video.getFile());
                    } else {
                        // 加载视频
                        menu.selectedVideo = video;
                        menu.screen.loadVideo(video);
                    }
                    menu.screen.spawn(player); // 在玩家位置生成
                    player.sendMessage(ChatColor.GREEN + "已选择" + (isImageSet ? "图集： " : "视频： ") + videoName);
                    menu.broadcastAction(player, "选择了" + (isImageSet ? "图集： " : "视频： ") + videoName);
                    // Selection only loads; playback still needs a click on slot 49 of the main
                    // menu once loading is done.
                    player.sendMessage(ChatColor.GRAY + "等待加载完成后点击播放按钮开始");

                    // 刷新列表以显示新的选择状态
                    menu.openVideoList(player, menu.currentPage);
                }
            }
        }
    }
    
    /**
     * 删除视频/图集（包括缓存）
     * @param player 执行删除的玩家
     * @param videoName 要删除的视频名称
     * @param folder 当前文件夹类型
     * @return 是否删除成功
     */
    private boolean deleteVideo(Player player, String videoName, String folder) {
        // Any exception is reported with its message and counts as a failed deletion.
        try {
            // 确定视频文件路径
            File videoFile = null;
            boolean isImageSet = false;
            
            if ("bilibili".equals(folder)) {
                // Bilibili视频
                File bilibiliDir = new File(plugin.getDataFolder(), "bilibili");
                // A Bilibili entry maps directly to name.mp4 in the bilibili directory.
                videoFile = new File(bilibiliDir, videoName + ".mp4");
            } else if ("douyin".equals(folder)) {
                // 抖音视频或图集
                File douyinDir = new File(plugin.getDataFolder(), "douyin");
                // 先检查是否是视频
                File mp4File = new File(douyinDir, videoName + ".mp4");
                // 再检查是否是图集目录
                File imageSetDir = new File(douyinDir, videoName);
                
                // A video file wins over a directory of the same name; if neither exists the file
                // stays null and the not-found branch runs.
                if (mp4File.exists()) {
                    videoFile = mp4File;
                    isImageSet = false;
                } else if (imageSetDir.exists() && imageSetDir.isDirectory()) {
                    videoFile = imageSetDir;
                    isImageSet = true;
                }
            } else {
                // 本地视频
                VideoFile video = plugin.getVideoManager().getVideo(videoName);
                if (video != null) {
                    videoFile = video.getFile();
                }
            }
            
            if (videoFile == null || !videoFile.exists()) {
                // isImageSet is still false when nothing was found, so the message always speaks
                // of a video here.
                player.sendMessage(ChatColor.RED + (isImageSet ? "图集" : "视频") + "文件不存在");
                return false;
            }
            
            // 删除缓存文件（该视频转码后的文件：名称_宽x高.mp4）
            String videoNameWithoutExt = videoName.replaceAll("\\.mp4$", "");
            File cacheDir = new File(plugin.getDataFolder(), "cache");
            if (cacheDir.exists()) {
                for (File cacheFile : cacheDir.listFiles()) {
                    // Pattern.quote treats the name literally, so a(1) matches a(1)_640x360.mp4
                    // and its .part file but never a1_640x360.mp4.
                    if (cacheFile.getName().matches(Pattern.quote(videoNameWithoutExt) + "_\\d+x\\d+\\.mp4(\\.part)?")) {
                        cacheFile.delete();
                    }
                }
            }
            
            // 删除该视频自己的资源包文件
            plugin.getResourcePackManager().getPackFile(videoName).delete();
            
            // 删除原始文件或目录
            boolean deleted = false;
            // File.delete removes only empty directories, so the set's direct children are deleted
            // first; the result of the final delete decides success.
            if (isImageSet && videoFile.isDirectory()) {
                // 删除图集目录
                for (File subFile : videoFile.listFiles()) {
                    subFile.delete();
                }
                deleted = videoFile.delete();
            } else {
                deleted = videoFile.delete();
            }
            
            // Entries are removed from every Bilibili and Douyin cache regardless of folder; the
            // next list open rescans from disk.
            if (deleted) {
                // 从缓存中移除
                bilibiliVideoCache.remove(videoName);
                douyinVideoCache.remove(videoName);
                douyinImageSetCache.remove(videoName);
                douyinImageCountCache.remove(videoName);
                douyinProviderCache.remove(videoName);
                douyinAudioTranscodeCache.remove(videoName);
                
                player.sendMessage(ChatColor.GREEN + (isImageSet ? "图集 " : "视频 ") + videoName + " 已删除");
                player.sendMessage(ChatColor.GRAY + "已清理相关缓存和资源包");
                return true;
            } else {
                player.sendMessage(ChatColor.RED + "删除" + (isImageSet ? "图集" : "视频") + "文件失败");
                return false;
            }
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "删除时出错: " + e.getMessage());
            return false;
        }
    }

    /**
     * 防止拖拽物品
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // Same per-player lookup and reference test as clicks; any drag in a view whose top is the
        // menu is cancelled, even one that only covers the player's own slots.
        VideoMenu menu = openMenus.get(player);
        if (menu == null || menu.inventory == null) return;
        if (event.getInventory() != menu.inventory) return;

        event.setCancelled(true);
    }

    /**
     * 处理菜单关闭
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();

        VideoMenu menu = openMenus.get(player);
        // Only closing the registered page counts; page swaps go through close(), which
        // unregisters first, so they arrive here with no menu and keep the lock.
        if (menu != null && event.getInventory() == menu.inventory) {
            openMenus.remove(player);
            // 释放屏幕锁定
            if (menu.screen != null) {
                Player lockedPlayer = screenLocks.get(menu.screen);
                // The lock is released only if this player holds it, so a closing player never
                // frees a lock another player has taken.
                if (lockedPlayer == player) {
                    screenLocks.remove(menu.screen);
                }
            }
        }
    }

    /**
     * 注册监听器
     */
    public static void registerListener(MCVPlugin plugin) {
        // This instance has a null screen and only receives events; the menus players use are
        // separate instances built with the public constructor and opened with open().
        Bukkit.getPluginManager().registerEvents(new VideoMenu(plugin, null), plugin);
    }
    
    // ==================== 声音效果 ====================
    
    /**
     * 播放点击音效
     */
    private void playClickSound(Player player) {
        // Player.playSound is heard only by this player, at half volume and normal pitch.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }
    
    /**
     * 播放成功音效
     */
    private void playSuccessSound(Player player) {
        // Level-up sound for successful actions, including the second delete click, which plays
        // before the deletion result is known.
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.0f);
    }
    
    /**
     * 播放错误音效
     */
    private void playErrorSound(Player player) {
        // Villager refusal sound for blocked actions such as a locked screen, the play/pause gates
        // or a failed reload.
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
    }
}
