/*
 * Holds the Android help guide as static data and searches it in memory. When the object is first
 * used, the topic list and the question list are built; each question passes through entry(),
 * which strips the source indentation from its answer. search() runs a query through
 * sanitizeQuery() and then normalize(), and splits the result into terms. It then checks every
 * question against a lazily built map of normalized text, keyed by question id, and can also
 * filter by topic id. The code relies on two rules: question ids must be unique, and each
 * question's topic must be an id from topics.
 */
package com.evtalio.reader.ui

import com.evtalio.reader.SourceCatalog
import java.text.Normalizer
import java.util.Locale

/**
 * A Kotlin object, so topics and questions are built once, on first access, and then shared by
 * every caller. The question list is evaluated eagerly during that initialization, and its string
 * templates read SourceCatalog at that moment. Source counts and names in the answers therefore
 * reflect the catalog at first access and do not change afterwards. The normalized search index is
 * lazy and is built later, on the first search() call.
 */
object MobileFaqContent {
    /**
     * The maximum number of Char units a query keeps after sanitizeQuery() has dropped control
     * characters. Because the cut happens after filtering, dropped characters do not count against
     * it. The count is in UTF-16 Char units, not words or visible characters.
     */
    const val MAX_QUERY_LENGTH = 160

    /**
     * The topic list, in display order. Each id is the value questions store in their topic field
     * and the value search() compares against its topic argument. search() matches on the id, not
     * the title, so passing a title such as "Library & history" as the topic returns nothing. The
     * titles are folded into each question's searchable text, so a query like "offline" also
     * matches every question whose topic title contains that word, here the downloads topic. Each
     * topic id used by the shown questions appears in this list.
     */
    val topics: List<MobileFaqTopic> = listOf(
        MobileFaqTopic("account", "Getting started & account"),
        MobileFaqTopic("library", "Library & history"),
        MobileFaqTopic("reader", "Reading & bookmarks"),
        MobileFaqTopic("sources", "Sources & access"),
        MobileFaqTopic("anime", "Anime sources & classics"),
        MobileFaqTopic("downloads", "Offline downloads & queue"),
        MobileFaqTopic("storage", "Storage & connection"),
        MobileFaqTopic("updates", "Updates & notifications"),
        MobileFaqTopic("backups", "Sync, backups & new phones"),
        MobileFaqTopic("files", "Local files & personal libraries"),
        MobileFaqTopic("support", "Help, reports & safety"),
    )

    /**
     * The full question set, in the order search() returns matches, because filtering keeps list
     * order. Every entry goes through entry(), which trims the answer's indentation, so raw
     * triple-quoted strings and "\n ... \n" escaped strings give the same paragraph layout. Ids
     * must stay unique: the search index is a map keyed by id, and a repeated id would make both
     * questions search against the later one's text. The keywords strings are extra search terms
     * and appear nowhere else in the shown code. The ${...} templates inside some answers are
     * evaluated once, here, when the object initializes.
     */
    val questions: List<MobileFaqQuestion> = listOf(
        entry(
            "security-devices", "account", "How do I verify my email or sign out other devices?",
            """
            Open Account → Security → Security & devices. Send verification email sends an expiring link to your account address. Open that link within one hour, then return to EvtaLio and Refresh the security screen. Verification does not move your library or unlock source content.

            The screen lists signed-in app and browser sessions; several sessions can belong to the same physical device. Last-active times can lag by a few minutes. Sign out other devices asks for your current password and keeps the session you are using. It revokes other online sign-ins but cannot remotely erase downloaded files from another phone. If email delivery is unavailable, the screen tells you; keep a recovery code as another recovery method.
        """,
            "verify email verification security session devices revoke logout others",
        ),
        entry(
            "anime-organization", "anime", "How do I find episodes, mark them watched and organize anime?",
            "\n            Open a supported anime title to browse collapsible seasons, search its episode list and filter watched or unwatched episodes. You can mark an episode watched or unwatched yourself. Supported players also mark an episode watched near its end after actual playback. Watching status and your saved playback position are separate; marking watched does not move the saved position.\n\n            Saved anime can use Watching, Plan to watch, On hold and Completed shelves. Next episode opens the next available episode in the source's list. Autoplay is optional and starts the next episode only when enabled and the current episode ends. Browser or source restrictions can still require a Play tap. Anime remains streaming only.\n        ",
            "season episode search watched unwatched next autoplay shelf watching plan hold completed",
        ),
        entry(
            "anime-player-controls", "anime", "Can I adjust anime quality, speed, seeking and subtitles?",
            "\n            In a supported source player, use the playback controls to seek back or forward ten seconds and choose playback speed. Android shows Auto / source-controlled quality because its native player chooses from the stream supplied by the source. It does not offer manual quality choices where the native stream does not expose them; a source with one video does not gain extra resolutions. The resolution shown describes the prepared video, not a promise of better source detail.\n\n            Separate subtitle tracks can have size, background and timing adjustments. These settings cannot change subtitles already drawn into the video. Buffering and reconnecting messages describe the active player; Retry requests current source information. Fullscreen remains available. No control unlocks restricted streams or saves anime videos offline.\n        ",
            "quality auto resolution speed subtitle size background offset timing seek ten seconds buffering reconnect",
        ),
        entry(
            "anime-connector-health", "anime", "Where can I see whether a saved anime source is working?",
            "\n            Account → Connector status includes the supported anime sources represented by your saved anime. Hosted checks look at saved title and episode details on a paced schedule. They do not scan every source, play videos in the background or download episodes. Removing the last eligible saved title removes that source from your watchlist checks.\n\n            Detail loading, subtitle availability, a prepared stream and actual observed playback are different results. A successful metadata check does not prove that every episode will play on this phone. Review the time and title with each result, then use Retry or Report problem when offered. A check cannot bypass provider access restrictions.\n        ",
            "anime connector monitoring health watchlist retry report subtitles details playback",
        ),
        entry(
            "download-health", "downloads", "How do I check and repair downloaded chapters?",
            "\n            In Downloads, choose Check downloaded chapters. EvtaLio checks the current account's saved page files and reports missing or damaged pages. Repair uses the existing download queue to fetch the needed pages again while retaining valid saved pages. It needs a supported, accessible source and follows your connection and storage preferences.\n\n            Repair does not erase reading progress or bookmarks. Keep a chapter saved until its repair finishes before relying on it offline. A changed or unavailable source may prevent repair even if the chapter worked earlier. A chapter with missing files cannot be made complete by changing only its status.\n        ",
            "check downloaded chapters missing corrupt damaged verify integrity repair pages",
        ),
        entry(
            "download-estimate-cleanup", "storage", "Can I estimate download space or automatically clean up read chapters?",
            """
            A series download can show an estimate based on chapters already saved from that manga. It is an estimate, not a fixed size; image counts, compression and source changes affect the final total. When there is not enough saved data, the app cannot give a reliable estimate. Your storage limit and available phone space still apply.

            Download preferences offers optional cleanup of completed downloaded chapters that have been marked read for the selected number of days. Cleanup is Off until you choose a retention period. It removes eligible local chapter files, not the manga's library entry, bookmarks or reading history. Android may delay background work. Keep cleanup Off for chapters you want to retain offline.
        """,
            "estimated storage size cleanup retention days read chapters off automatic",
        ),
        entry(
            "sync-confidence", "backups", "What do Saved on this device, Syncing and Synced mean?",
            "\n            Saved on this device means an edit is kept locally but may not yet be acknowledged by your account. Syncing means the app is trying to send or receive account metadata. Synced and the last successful sync time indicate an acknowledged checkpoint; later edits can still be waiting. Offline chapter image files are not uploaded by account sync.\n\n            Use Sync library now for a deliberate checkpoint before changing devices or signing out. Backup import also shows what will be added, merged or kept before you confirm. Review the counts and account before applying a backup; Cancel leaves the library unchanged. A preview never restores missing comic image files.\n        ",
            "saved on device syncing synced last synced backup preview conflicts checkpoint",
        ),
        entry(
            "app-update-notices", "updates", "How do I check for a new app version or see release notes?",
            """
            Open Account → Updates → App updates & release notes to check the installed version against your EvtaLio service and read the current release notes. EvtaLio also checks quietly when you open or return to the app if a check is due, and requests a background check about every six hours while you stay signed in. Android may delay a background check because of connection, battery, force-stop or phone settings; it is not an exact schedule.

            When a newer Android build is found, Home shows an update banner below the search bar. View update opens its details, and Dismiss hides that build's banner even when you reopen the app. A later newer build can show another banner. Automatic checks do not interrupt reading with a popup or post an Android notification. Check again in Account is still available after dismissing a banner or a failed check.

            Update opens the service's Android install page. Download the APK and follow Android's confirmation to install over your current app. Keep the existing app installed to retain device-local chapters. A failed version check does not prevent reading saved content. The website has its own What’s new panel and updates separately from the APK.
        """,
            "app update apk version build release notes whats new install",
        ),
        entry(
            "what-is-evtalio", "account",
            "What can I do in EvtaLio for Android?",
            """
            EvtaLio brings saved manga titles, reading progress, page bookmarks and supported offline chapters into one Android app. Start with a source on Home, open a title, add it to your library, then read or save available chapters where that source is supported. You can also import your own CBZ or ZIP comics and connect a personal Komga or Kavita library. Anime has its own supported source catalog and native player, plus a separate collection of free historic Japanese animation with an account watchlist.

            A source shortcut does not mean every title can use EvtaLio's reader or downloads. Some destinations use their own website reader only. This guide describes the Android app; the website has its own Help & FAQ for its different reader and file features.
        """,
            "beginner first start mobile native website",
        ),
        entry(
            "register-first", "account", "Do I need to register before using the app?",
            """
            Yes. Sign in or create a EvtaLio account on the welcome screen before entering the main app. Registration asks for your name, email and a password of at least 10 characters. An internet connection to the hosted EvtaLio account service is needed to register or sign in.

            After you have signed in, already saved chapters can be read without an internet connection on this phone. Creating an account does not create accounts on manga websites, unlock paid chapters or grant download permission from those websites.
        """,
            "registration login password offline",
        ),
        entry(
            "shared-web-account", "account", "Can I use the same account on Android and the website?",
            """
            Yes, the EvtaLio Android app and accounts.example use the same hosted account service. Register a hosted account, then sign in with that email and password on Android and the website. Earlier local accounts were not copied to the hosted service. Your hosted account's source-title library metadata can sync, including shelves, chapter read history, reading positions and page bookmarks; wait for synchronization before checking another device. While EvtaLio is open, account library metadata syncs about every minute and retries when you return to the app or reconnect. Changes you make also request a sync; Sync library now remains available. These account checks do not download chapter images or refresh source chapter catalogs. Android can delay closed-app work; background sync follows Android’s scheduling and is not promised every minute.

            Chapter image files do not move with that library. Android downloads and imported files stay on the phone, and comics uploaded to the website's private collection do not become native Android files. The two platforms also use different JSON backup formats, so use account sync for shared source-library metadata rather than importing one platform's backup into the other.
        """,
            "web mobile login shared account cross device",
        ),
        entry(
            "account-server", "account", "Do I need the development computer or the same Wi-Fi to sign in?",
            """
            No. This version connects to EvtaLio's hosted account service at https://accounts.example/v1 by default. Registration, sign-in, account sync, saved-code recovery and sending reports need an internet connection, but they do not require the development computer or its Wi-Fi network.

            An app update switches the earlier default development address to the hosted service and asks you to register or sign in there. Earlier local accounts and sign-ins were not transferred. A different account-server address you entered is kept. Only change Account → App → Account server if you intend to use another EvtaLio service.

            The update keeps the earlier phone database and downloaded files, but a new hosted account does not automatically receive another account's library, unsynced changes or chapter files. Keep existing backups and original archives, and do not uninstall or clear app data to solve this change. After you sign in to a hosted account, its completed local downloads remain readable during a temporary connection loss.
        """,
            "public hosted internet default account server lan wifi development computer migration update",
        ),
        entry(
            "sign-in-fails", "account", "Why can't I sign in, or why is my library missing after signing in?",
            """
            Check the email, password and connection first. Retry when connected. The welcome screen uses your saved account-service connection and does not show server settings. Once signed in, Account → App → Account server is available only if you intend to use another EvtaLio service. Changing that address can connect you to a different account store.

            Earlier local accounts were not migrated to the hosted service. Register a hosted account to use Android and the website together; a new account starts without the earlier account's library. Existing Android metadata backups can be reviewed through Library backup → Import library backup, but account-owned chapter files and unsynced changes are not moved automatically.

            For an existing hosted account, use the same email that owned the library, then tap Sync library now and read the status below your account name. Another account's downloads remain private. Avoid clearing app data or reinstalling while diagnosing a sync problem, because unsynced changes and device files can be lost. If the problem continues, use Need help? and leave out your password and recovery code.
        """,
            "login wrong password empty library server connection",
        ),
        entry(
            "recovery-code", "account", "How do I recover a forgotten password?",
            """
            While signed in, open Account → Create recovery code and save the code somewhere private outside EvtaLio. To reset a forgotten password, choose Recover account with saved code on the sign-in screen, then enter your account email, saved code and a new password. The account service must be reachable.

            You can also choose Reset password by email from Sign in or Security & devices when email delivery is available. Use the link within one hour to set a new password in the browser. Successful email recovery signs out existing sessions and invalidates the old recovery code; sign in again and create a new code. Your account library is kept. A saved code can be used once, and creating another code replaces the earlier one. Codes are not included in library backups.
        """,
            "forgot reset recover code email otp",
        ),
        entry(
            "sign-out", "account", "What happens to my library and downloads when I sign out?",
            """
            Sign out pauses the current account's transfers, closes its reader and hides that account's library and downloaded chapters. The local chapter files are retained on the phone and become available again when you sign in to the same account. Another signed-in account does not receive those private files.

            Sign out is different from deleting downloads, clearing Android app data or uninstalling. Before signing out to change phones, sync your library and export a separate backup. An expired or revoked sign-in may need a new online sign-in before the account's library can be used again.

            To permanently remove the hosted account, open Account and tap Remove account below Sign out. Enter your current password, type DELETE and confirm. Your synced library, bookmarks and progress are removed and your sign-ins end on other devices. EvtaLio cleans up this account’s local data on the phone where you removed it. Copies and exported backups on other devices may still be stored there.
        """,
            "logout privacy switch account retained files remove account delete account",
        ),
        entry(
            "add-title", "library", "How do I add a manga to my library?",
            """
            On Home, tap a source icon to open its website inside EvtaLio. Open the manga's title page and let it load. When EvtaLio recognizes a new title, use Add to library. Saved titles show In library; tap it to open that title’s library options. Read first opens an accessible first chapter, while Continue reading returns to a saved reading position.

            If the title is not recognized, try opening its title page or an accessible chapter and use Detect manga in the browser. Tap Help beside Detect manga for a quick reminder. The detection footer stays out of the way while the keyboard is open. A website-only source may remain in its own reader. Adding a title saves its metadata and place in your library; it does not download all of its chapters.
        """,
            "save favourite favorite detect manga browser",
        ),
        entry(
            "home-order", "library", "Why does a title move to the front of My library on Home?",
            "\n            Home puts titles with a detected new chapter that is still unread first, ordered by when EvtaLio noticed their updates. This is not a guaranteed publisher release time. Titles without an unread new release follow, ordered by your most recent reading activity.\n\n            A NEW badge and a stronger bold chapter label and number show the latest available unread chapter from that update. In the full Library, the manga title is bold too. Tap that bold chapter label to open it. When you have a saved reading place, its regular chapter label stays below the new one. Tap that regular label or the cover to continue from your saved place; finding a new release does not move that place. Read to the end of the latest chapter to clear NEW automatically, including in a downloaded chapter. Resuming partway through and finishing also counts. Opening the chapter without reading it to the end keeps NEW; you can also mark it read from Library options. First-time chapter lists and older backfilled chapters are not treated as new releases.\n\n            My library on Home shows up to eight titles in two compact rows. Swipe left across My library or tap View All to open the full Library. It starts with Latest updates and also offers Recently read and Title A–Z. Unread new releases stay first. In Library options, Series status describes publication. It can be Ongoing, Completed, On hiatus, Cancelled or Unknown. The chapter list and reader picker show the source release date when available. Date unavailable means the source supplied no recognized publication date. After you finish the latest chapter, that title moves to the front of the titles without NEW, using your latest reading time. Your selected shelf and manual sort still apply. In Library, tap Check for new chapters for an immediate check. You can also scroll to the very top of Home, pull down far enough to show the refresh indicator, then release. The brief indicator acknowledges your pull; it does not mean every source has finished. Checks continue quietly after it disappears. Each newly detected unread release shows NEW and updates the order immediately. Automatic checks run quietly too. A source check still needs a connection and an available source.\n        ",
            "latest release order sort first eight 8 bold new chapter number continue",
        ),
        entry(
            "library-shelves", "library", "How do Reading, Paused, Plan and Completed shelves work?",
            """
            Hold a cover, or tap its small three-dot options button in Library, to open the Library options sheet. Choose Reading, Paused, Plan or Completed under Library shelf. These labels organize your saved titles; they do not change the source's publication status or delete downloaded chapters.

            The full Library has shelf filters, including All. If a title seems missing, check All before adding it again. Moving a title to Completed is separate from marking individual chapters read, so use the reading-history controls when you want to change chapter read states as well.
        """,
            "shelf status on hold completed reading plan filter",
        ),
        entry(
            "remove-library", "library", "How do I remove a manga from my library?",
            """
            Hold the title's cover on Home or Library, or tap its three-dot button in the full Library. In the bottom Library options sheet, choose Remove from library and confirm. The title, its saved reading position and page bookmarks disappear from the active library.

            Downloaded chapter files are managed separately and are not deleted by removing the library entry. You can delete those files in Downloads. If you removed the title by mistake, use the Undo action in the brief confirmation message or Account → Library tools → Recently removed. You can swipe that message down or tap Close to dismiss it; dismissing it does not restore the title.
        """,
            "delete remove title three dot menu hold undo",
        ),
        entry(
            "restore-title", "library", "Can I restore a title I removed by mistake?",
            """
            Open Account → Library tools → Recently removed and tap Restore title beside the entry. A retained removed entry can restore its saved reading position, page bookmarks and chapter history. Downloaded files are separate from that record and must still exist on this device to read offline.

            Recently removed shows the recoverable records available on this device. It is not a promise that every old deletion can be recovered after reinstalling or changing phones. Keep an exported library backup and verify account sync before removing app data.
        """,
            "undo deleted recover recently removed",
        ),
        entry(
            "recent-reading", "library", "Where can I see what I recently read?",
            """
            Home shows up to five Recently read titles with their saved chapter, source and reading time. Tap an entry to continue, or choose View All for the full recent-reading list. This history follows saved library reading records rather than every website page opened in the browser.

            Reading inside an unrelated website page may not give EvtaLio a reliable page position. Use the recognized title and EvtaLio reader when available. Removing a title from the active library also removes it from the active recent-reading list until it is restored.
        """,
            "history recent last read resume",
        ),
        entry(
            "read-states", "library", "Can I mark chapters read or unread without rereading them?",
            """
            Yes. Open Library options for a title. Mark all read and Mark all unread change the saved chapter history. Use Show chapters to see individual chapters and tap their Read, Reading or Unread control to change a chapter's read state.

            The unread count comes from the chapter list EvtaLio currently knows. It can change when a source refresh adds, removes or renumbers chapters. Marking a chapter read does not download it, and changing a shelf to Completed does not automatically mark every chapter read.
        """,
            "unread read history count mark all",
        ),
        entry(
            "continue-reading", "reader", "Will Continue reading reopen my last chapter and page?",
            """
            EvtaLio saves the chapter, page and scroll position while you read in its native reader. Tap a saved title or Continue reading to return to that position when the chapter and pages are still available. Synced metadata can restore the saved place on another signed-in device, but the actual chapter pages may need to be downloaded or loaded there.

            When offline reading and the account have saved different places after a sync conflict, the next Continue reading shows This phone and EvtaLio account. Each choice shows the chapter, page and position within that page. Choose one to resume there.

            Source page layouts can change. A replacement source can also have different chapter numbers or page counts, so an old position is not always an exact visual match. Before reinstalling, use Sync library now and wait for confirmation so your latest position has reached the account.
        """,
            "resume continue last page left off progress",
        ),
        entry(
            "chapter-gestures", "reader", "How do swipes move between chapters?",
            """
            Read vertically through the chapter. After the last page, a black screen counts down from five seconds when a next chapter is available. Tap Next to open it immediately or Hide to save your place and return to Home. Scroll back to the chapter or leave the app to stop the countdown. The last chapter shows Hide.

            Scrolling back to the top keeps this chapter open. To go to the previous chapter at its last page, tap the reading area and use the previous-chapter arrow. The chapter number below the top bar opens the chapter list. An arrow appears for each available neighboring chapter. Offline navigation needs the destination chapter saved on this phone.
        """,
            "swipe down previous last page next gesture chapter 1 chapter 2",
        ),
        entry(
            "chapter-order", "reader", "How do I choose the latest chapter?",
            """
            Tap the current chapter label in the reader to open Chapters. The list starts with Latest selected, showing the highest chapter number first. Choose Oldest to reverse the numbered chapters. Chapter labels are shortened to Ch.336 or Ch.12.5; the current chapter is highlighted.

            The same chapter list works while reading downloaded chapters. A chapter still needs its pages saved on this phone to open offline. Sorting the list does not change your saved reading place or the order used by the previous and next chapter arrows. Entries without a reliable chapter number are kept after the numbered chapters with a short special or Unnumbered label. Locked entries remain unavailable.
        """,
            "chapter list latest oldest order sorting Ch.336 Ch.12.5 offline",
        ),
        entry(
            "reader-controls", "reader", "Why do the floating reader controls disappear?",
            """
            The controls hide after a short pause and while you scroll or use auto scroll, giving the artwork more space. Tap the reading area to reveal them again. Opening a chapter or page menu keeps the controls available while you make a choice.

            The compact page count at the lower left opens Go to page. The top bar has Back and Home. Back returns to the screen you came from, and Home takes you to EvtaLio's Home tab.

            Android's status and navigation bars can hide with the reader controls. Use Android edge gestures to reveal them.
        """,
            "auto hide interface toolbar panel top bottom left full screen tap page count go home",
        ),
        entry(
            "reader-preferences", "reader", "Can I change zoom, page gaps or automatic scrolling?",
            """
            Spread two fingers on a chapter image to zoom in, or pinch them together to zoom out. Pinching farther out fits up to three consecutive pages on the screen. Spread two fingers to bring the current page back up to reading size. At a larger zoom, swipe sideways to pan across the page.

            Tap Settings on the right for Reader preferences, where you can also adjust zoom, choose a page gap, and set auto scroll speed. The play button at the bottom of the icon stack starts or pauses automatic scrolling.

            These preferences are saved for the title on this phone and account. Reset preferences returns that title to the defaults. They are separate from the website reader's settings, so the Android guide does not promise the website's layout or theme controls in this app.
        """,
            "pinch two fingers zoom settings gap speed play auto scroll preferences",
        ),
        entry(
            "page-bookmarks", "reader", "What is the difference between adding a title and bookmarking a page?",
            """
            Add to library saves the title so you can return to it. To save a page, reveal the controls and tap the bookmark icon on the right. In Page bookmarks, choose Bookmark this page or tap a saved page to jump back to it.

            Page bookmarks and the automatic Continue reading position are separate: you can keep several useful page bookmarks while your latest reading position continues to move. Account sync and Android library backups include this metadata, but opening a bookmark still needs access to that chapter's pages.
        """,
            "bookmark marks favourite save page resume",
        ),
        entry(
            "reader-missing-pages", "reader", "What should I do if a page is blank, broken or the chapter looks incomplete?",
            "\n            When you open an online chapter in the built-in reader, its pages start loading while you read. It starts at your saved page and also prepares earlier pages for scrolling back. Loaded images stay available while that chapter is open. If your phone runs low on temporary storage or the source stops responding, some pages may still load as you reach them. Use Download to keep a chapter for later offline reading.\n\n            Tap the reading area to reveal the controls, then use the refresh icon at the top of the right-hand stack to reload just the current page. Online reading requests that image again; offline reading reopens its saved file. Your page and scroll position are kept. This does not delete saved files or reload a whole chapter.\n\n            If EvtaLio detects a loading error, tap Report above the page counter. Review the prefilled chapter, page and error, then tap Send.\n\n            Long JPEG, PNG and WebP pages can load their visible parts without shrinking the whole strip. A long WebP page may briefly show a softer preview while its normal detail is prepared. Give it a moment before using Refresh; the preview does not replace the saved image file or mark the chapter as read. If a page still looks soft when enlarged, try a lower zoom. Refresh cannot recover detail that was already missing or blurry in the original image.\n\n            First check whether you are reading an online chapter or a completed offline download. For online reading, check your connection and open the chapter normally through its source in Browse. Complete any ordinary sign-in or website check, then retry. A source can change its images or chapter layout without notice.\n\n            For an offline chapter, check its chapter progress in Downloads. A queued, paused or incomplete chapter is not a finished download. If saved files were removed, download that chapter again; local archives need the original file reimported. Use Report a loading problem if it still fails, and include the affected title, chapter and page in your message.\n        ",
            "blank broken image incomplete error missing page refresh reload blurry sharp clarity quality",
        ),
        entry(
            "anime-collection", "anime", "What can I watch in Anime?",
            "\n            Tap Anime between Library and Downloads to open Sources, then choose an available source. AnimeHeaven, AnimeParadise, AniZone, Anistream and Kurono have their own source connections. Search titles inside EvtaLio, open a title's episode list and tap Play. The app uses its own catalog and fullscreen native player rather than opening the provider website. Catalog and episode browsing loads metadata. Play requests a fresh stream; optional Autoplay can request the next stream after an episode ends. Autoplay is Off by default.\n\n            EvtaLio does not load the provider's website advertising scripts or popup player here. It plays the video supplied by the source, which may include the source's own branding or other content. A supported source is not a guarantee that every episode stays available or works on every phone. Other sources without a supported own-player connection are not enabled.\n\n            Back or Close leaves the player. Reload episode or Retry episode requests a fresh stream after that tap; it does not reuse an expired stream link. Leaving the app or changing accounts closes playback. EvtaLio does not bypass sign-in, source access checks, paid content or protected streams. Anime video downloads are not available.\n\n            If the source advertises a backup stream and the active video reports a playback error, EvtaLio can show Connecting to backup server and try the next advertised stream once. It does not invent backup addresses. If those streams fail, Retry episode requests fresh source information. Pausing, closing, leaving the app or changing accounts does not trigger a backup stream or restart playback.\n\n            A loading error can identify Search, Episode list or Play and show a short HTTP or source error code. Include that visible message when asking for help. An account sign-in error is different from the source refusing access; signing in again cannot unlock a source restriction.\n\n            Free classics opens a separate small reviewed collection of historic Japanese shorts and animation fragments from Wikimedia Commons. Search by title, creator, year or description, and use Discover or Classics watchlist to choose what to show.\n\n            Details & credits shows the original source, creator, rights information and full attribution. Some files combine a public-domain film with a separately licensed later music track, so read the complete credits rather than assuming every part has the same license. Original source and Rights & license open the linked source pages in your browser.\n\n            In Free classics, Play opens the native video player and starts the source stream after that tap. EvtaLio does not insert video adverts into that classics player. The available audio and picture are those supplied in the reviewed source file.\n        ",
            "anime animeheaven animeparadise anizone anistream kurono sources own catalog episodes search play ads fullscreen classics free film short fragment discover source creator music attribution credits",
        ),
        entry(
            "anime-device-session", "anime", "Why does Anime Sources ask me to reconnect on this phone?",
            "\n            Each phone has its own sign-in session. If Anime → Sources shows Reconnect account, tap it and enter the password for the account shown. EvtaLio reloads Sources after your password is accepted. You keep your watchlist and watching place. Chapters already downloaded stay on this phone.\n\n            If you see a connection or service error, tap Refresh when the connection is available. You can keep using the same EvtaLio account on both phones.\n        ",
            "anime sources second phone sign in signed in expired reconnect account password refresh",
        ),
        entry(
            "anime-watchlist", "anime", "Does my anime watchlist sync, and does it remember where I stopped?",
            "\n            In a supported source, open a title and tap Save beside its name. Saved confirms it is in your account's Anime library; tap Saved again to remove it from saved titles. Removing a bookmark keeps that account's episode history and saved playback position. Open Anime → My Anime to choose Saved or Recently watched. Continue opens the saved episode details; tap Play from saved place to start a fresh stream at the account's available saved position. Browsing or saving a title does not start a video. The source name remains with the saved title; the same title from a different source has its own bookmark and watching place.\n\n            Supported source players record progress after playback actually starts, periodically while playing and when you pause or leave the player. These small account updates run without blocking the video. Sign in to the same EvtaLio account on the Android app and website to load saved titles and watched places. Anime library refreshes when opened or returned to, after confirmed changes and about once a minute while it is open in the foreground. You can still tap Refresh. A connection and a successful account update are needed; if the app is forcibly stopped or a save cannot reach the service, the last available saved position can be earlier than where you stopped. A newer playback session protects its position from an older session's delayed updates.\n\n            Free classics keeps its separate Classics watchlist. Save adds a classic only after confirmation; Saved removes it. Sign in to the same account and refresh Anime to load those bookmarks. Classics do not save or synchronize playback position. Reopening a classic starts a new playback session, with its seek bar available during playback.\n\n            An internet connection is required to change saved titles. If a save or removal cannot be confirmed, refresh Anime before retrying. Anime library and Classics watchlist are separate from the manga library, page bookmarks, chapter notifications and manga backup files. Saved titles and watch progress do not contain video files.\n        ",
            "anime watchlist bookmark save saved account sync progress continue resume",
        ),
        entry(
            "anime-streaming", "anime", "Can I download anime or watch it offline?",
            "\n            Anime is streaming only. Supported Sources titles use EvtaLio's own episode list and native player. A fresh video stream is requested only after Play or a manual retry. Free classics uses its reviewed source's video after you tap Play. EvtaLio does not save movie files, add videos to Downloads or offer offline video playback. Saving a classic to its watchlist keeps the title reference, not the video. Playback uses your internet connection and may use mobile data.\n\n            Tap the video area to reveal native play, pause and seek controls. In a supported source player, tap the fullscreen icon, labelled Enter fullscreen, for landscape video with the app's title, footer and Android system bars hidden. The seek, settings and next-episode controls appear at the top in fullscreen and hide during playback. Tap the video to show them again. Exit fullscreen or the first Back returns to the regular player without closing the video or losing its current place. Android edge gestures can temporarily show system controls. If the native video controls are open, Back may dismiss those controls first. In the regular player, Close or Back stops playback. Playback also stops when the app goes into the background. Choose the episode's Play button when you return; no video automatically restarts in the background. Reload episode requests a new stream if a source video fails. Changing accounts or leaving the player releases its playback resources.\n\n            Device codec support and the connection can affect playback. If a video cannot play, try again or open its original source page. EvtaLio does not unlock paid or restricted videos, and no movie file is bundled with the app.\n        ",
            "anime offline download video movie streaming player controls codec background data",
        ),
        entry(
            "anime-subtitles", "anime", "Which anime sources include English subtitles?",
            "\n            AnimeParadise, AniZone and Kurono require available English subtitle dialogue before an episode can open. English subtitles are selected automatically when the native player prepares the episode. Anistream uses a source's English-subtitled video; its subtitles are part of the picture and cannot be turned off or restyled separately. English dubbing is not promised for every source or title.\n\n            EvtaLio displays the source's available dialogue and timing. For separate subtitle tracks, fonts, colors, karaoke effects and positioned signs can look different from the original website. A source may also change or remove captions. If the video or English track cannot load, use Reload episode or Retry episode. No video starts automatically while you browse titles, and these sources do not offer offline anime downloads.\n        ",
            "anime animeparadise anizone anistream kurono English subtitles captions hardsub embedded Japanese audio dub language",
        ),
        entry(
            "source-catalog", "sources", "How many sources are listed, and does every one support downloads?",
            "\n            Sources → View All currently lists ${SourceCatalog.entries.size} built-in website shortcuts. In Home → Sources → View All, enter a domain or website address and tap Save source. Its homepage is saved to your account and appears on the web too. Remove shortcut removes only that personal website. A new shortcut can open the site immediately; reader and download support depend on the source. Some built-in sites have native reading or offline support for selected accessible chapters; other entries open the provider's own reader. Read the status and explanation shown beside the source rather than treating the shortcut count as a download guarantee.\n\n            Open Account → Support → Connector status for the latest available hosted reader report, its reading and image results, and check times. Those hosted results describe the website reader's connection and can differ from access on your phone.\n\n            Earlier successful chapter tests do not guarantee every title, language, image host or future website change will work. Start with one accessible chapter and verify it offline before saving a large series. Source availability and any required permission can change.\n        ",
            "20 sources experimental supported tested websites",
        ),
        entry(
            "source-order", "sources", "Can I rearrange my manga sources?",
            "\n            On Home, tap View All beside Sources, then tap Reorder. Drag the dotted handle beside a source or use its up and down arrows, then tap Done to save. The first eight in your list appear as shortcuts on Home. The order is saved on this device.\n        ",
            "reorder arrange sort move up down source shortcuts home",
        ),
        entry(
            "connector-status", "sources", "What does Connector status tell me, and what does Refresh do?",
            "\n            Account → Support → Connector status shows only known sources used by titles currently in your library. Search by source name or use Issues to find limited, unavailable, untested or out-of-date entries. Details separates reading and image results, their check times, last success and next eligible hosted check. This is the earliest a check can run, not a promised time. Last passed is an earlier success that is now out of date; Not checked has no dated result.\n\n            Report beside a source opens a review for that source, with available status, check times and app version. Add what happened and review the details before you choose Send. Opening the review does not send automatically. Cancel returns to the connector list without sending; a submitted report covers that source, not every listed source. Keep passwords, cookies and private account details out of your message.\n\n            A source may require its own reader even when its title details or a few images load. Use Open source to read there when offered. Signing in or retrying does not guarantee built-in reading or downloads. A few visible pages are not a complete chapter or a ready offline copy. An access requirement is different from evidence that the chapter format is broken. Website only also uses the source's own reader.\n\n            MangaHub chapters open in EvtaLio's standard chapter reader when the source's normal page supplies complete readable chapter data. The standard reader includes page navigation, bookmarks, reading settings and saved progress. Loading online chapters follows the source's access requirements.\n\n            When you open a saved MangaHub chapter, EvtaLio first tries its built-in reader. If the chapter cannot open, the reader shows the reason. If MangaHub sends you to the series page, tap Choose another chapter to view the available chapters. Opening the picker keeps your saved place. You can also choose Retry in EvtaLio or Open MangaHub reader to use the website inside the app.\n\n            You can also tap Open MangaHub reader on a MangaHub chapter in Browse. For supported chapter layouts, EvtaLio hides MangaHub's site header and footer. Open Chapter reader options to show them again or choose Report chapter problem. Tap Enter fullscreen to hide the EvtaLio toolbar and Exit fullscreen to bring it back. This view remembers how far you scrolled on this phone. Use Save chapter position when available to keep the chapter in your library or Back to library to return.\n\n            Hosted reports describe the website reader, not every title, this phone's access, a full download or offline reading. Offline remains Not checked on this phone in the hosted report. Refresh reloads the saved report; it does not contact all source websites. A new source can show Not checked until Sync library now uploads your library. Removing its last title removes that source from the list. Personal servers and imported files do not add website connectors.\n\n            When your connection or service is unavailable, the screen can show the last snapshot for the same account and account-service address. Check Saved snapshot, Out of date and the timestamps before relying on it. An empty library has no source connectors to list.\n        ",
            "connector status health hosted stale cache cached source monitor refresh issue timestamp report connector review send partial own reader MangaHub inside Android back library",
        ),
        entry(
            "connector-phone-check", "sources", "Can I check whether a source works on this phone?",
            "\n            Where Check on this phone is available in Connector status, tap it to try one reviewed sample chapter and its first image using this phone's normal source access. One phone check runs at a time and may take up to about 90 seconds. It does not add a title to your library, save a chapter, run the download queue or check the whole manga.\n\n            The On this phone result is separate from the hosted report and includes its own check time. Working means chapter details and one readable image were available during that check; it is not a full-download or offline-reading guarantee. Use Open source for an ordinary sign-in or browser check when offered, but completing it does not guarantee that native reading becomes available. A source that requires its own reader may need to be read there. Website-only sources and sources needing their browser reader do not offer an automatic phone check; a partial page list is not a complete chapter.\n        ",
            "connector phone native sample test one image browser check offline limitation",
        ),
        entry(
            "source-detection", "sources", "Why does a website open but Add to library or Read is missing?",
            "\n            A website loading in Browse and EvtaLio recognizing its manga data are separate steps. Open the actual manga title page or chapter, wait for the content to load, and try Detect manga. Some sites load chapter lists only after ordinary browser interaction or a source sign-in.\n\n            If detection is still unavailable, that page format may not be supported, or the source may be limited to its website reader. A screenshot, a search result or a home-page card is not automatically a complete title and chapter list. Report the page address and title without including private sign-in information.\n        ",
            "browser detect manga add library read missing parser",
        ),
        entry(
            "website-only-sources", "sources", "Why are some sources marked Website reader?",
            "\n            Those destinations are provided as website shortcuts, with EvtaLio's automatic native reading or downloads disabled. In the current catalog, ${
                SourceCatalog.entries.filter { !it.nativeAllowed }.joinToString { it.name }
            } use this mode. Read them through the provider's available website or official app options.\n\n            An offline feature offered by a provider's own app does not automatically allow another app to copy its chapters. A paid account on that provider also does not make EvtaLio downloads available where the source mode disables them.\n        ",
            "official reader disabled webtoon tapas manga plus weebcentral mangafreak geko",
        ),
        entry(
            "source-refused", "sources", "What does HTTP 403, Source refused access or a browser check mean?",
            "\n            The website or its image host refused the request. This can depend on the chapter, normal website session, network, image host or source changes. Open the affected chapter normally in EvtaLio's browser, wait for it to finish, and complete any ordinary sign-in or browser check the website offers. Then return to Downloads and resume if that was the paused task.\n\n            Repeated retries do not guarantee access. Some chapters require the source's own reader even if a few images appear; those images are not a complete chapter or a ready offline download. Use Open source when offered. HTTP 401 can require sign-in; 429 means requests are being limited, so wait before retrying. EvtaLio does not bypass paywalls, locked chapters or access checks. If the website itself will not open, its availability needs to recover before the app can use it.\n        ",
            "403 401 429 refused access cloudflare challenge blocked sign in rate limit",
        ),
        entry(
            "change-source", "sources", "Can I move a saved title to another source?",
            "\n            Open the title's Library options and choose Change source. Enter the new title's HTTPS address, load or detect its chapters, then confirm the chapter where you want to continue. You can choose whether to keep the saved page and scroll position; review them because page layouts and chapter numbering may differ.\n\n            Review the matching preview for uniquely matching chapters, bookmarks and entries without a safe match. Keep original source in my library is On by default, so both source entries retain their separate progress and files. If you turn it Off, the original entry goes to Recently removed while its metadata and downloads remain. Only safe matching read states and bookmarks are copied; different layouts may need a new page position. Changing a source does not convert its old downloads into new-source files or grant access to locked chapters.\n        ",
            "migration replacement switch source retain bookmark",
        ),
        entry(
            "download-one", "downloads", "How do I save a chapter for offline reading?",
            "\n            Open a supported chapter in EvtaLio's reader and tap the settings icon. In Reader preferences, choose Download, then Download this chapter. You can also open Library options → Show chapters and choose ↓ Save beside an accessible chapter. Downloads shows the chapter's progress under its manga title.\n\n            Wait until the chapter is complete before relying on it offline. A library bookmark alone does not save the image files. Once complete, open the chapter in EvtaLio from the same account on this phone; it uses its saved local pages without needing the source website for those pages.\n        ",
            "offline download save chapter airplane mode",
        ),
        entry(
            "download-all-batches", "downloads", "Does Download all continue automatically after the first 10 chapters?",
            "\n            Yes. Download all available chapters builds a series queue from the accessible chapter list and processes it in groups of 10. At most two chapters transfer at once across the downloader; a group of 10 does not mean 10 simultaneous downloads. When the current group finishes processing and the series has not paused, the next group starts automatically without another tap.\n\n            Already completed chapters are skipped or reused, and locked chapters are excluded. A paused series needs attention before it continues. Some individual chapter failures are left for retry while later groups continue; check the final status for chapters needing attention. The app may try to refresh the catalog first and fall back to its saved list if refreshing fails, so “all available” means the eligible chapters in the list EvtaLio can obtain—not a promise of every chapter ever published.\n        ",
            "10 batch batches all chapters 2 concurrency continues next group",
        ),
        entry(
            "next-unread", "downloads", "Can I download just the next unread chapters?",
            "\n            Open a title's Library options and choose Download next unread. The app uses your saved chapter and read history to choose the next eligible unread chapters. Set the number in Account → Library tools → Download preferences; the allowed range is 1–100.\n\n            This is useful for saving a short reading session instead of a whole series. It still depends on a supported source, an available chapter list, normal source access, your network settings and storage space. It does not download a new chapter merely because a release notification arrived.\n        ",
            "next unread count 5 limited save",
        ),
        entry(
            "downloads-layout", "downloads", "Where can I see each manga and its chapter download progress?",
            "\n            Open Downloads in the bottom menu. Downloaded shows manga with finished chapters, while Queue groups manga with queued, downloading, paused or unfinished work. Tap a manga to see its chapter downloads, series controls and All chapters, Downloaded or Queue filters.\n\n            Tap Latest first or Oldest first above the chapter list to choose its sort order. Numbered chapters use short labels like Ch.16 and Ch.16.5, and named specials appear after the numbered chapters. Your sort choice is saved on this phone.\n\n            A completed chapter and a paused series can appear together: finished chapters remain readable while the remaining queue waits. Check the affected chapter and the series message to understand what stopped. EvtaLio does not mark an entire series offline simply because its first chapter completed.\n        ",
            "queue downloaded per manga progress chapter status sort latest oldest chapter number",
        ),
        entry(
            "download-storage-indicator", "downloads", "Where can I see available storage for manga and anime?",
            "\n            Open Downloads and look for Device storage. Green shows used space on this phone, and gray shows available space. Downloaded, Queue and Anime show the same device storage. Manga saved pages shows the space used by completed manga chapters in your current profile. Anime episodes stream online.\n        ",
            "device storage indicator available space saved manga anime downloads free disk capacity",
        ),
        entry(
            "paused-series", "downloads", "How do I fix a paused series and resume the remaining chapters?",
            "\n            Open Downloads → Queue, select the manga and read its pause message. If source access failed, tap Open source to fix access, load the affected chapter normally, and complete any ordinary website check. For MangaHub, wait for that chapter to open, then tap Verify chapter. Wait for EvtaLio to confirm the complete set of pages. When the chapter is ready, return to Downloads and tap Resume series.\n\n            If Wi-Fi, connection or storage stopped the download, fix that condition and tap Resume series. Your downloaded chapters stay saved. If the source still refuses access or EvtaLio cannot verify the complete set of pages, leave the queue paused and report the exact chapter.\n        ",
            "paused resume series chapter 2 403 failure retry batch mangahub verify chapter",
        ),
        entry(
            "download-background", "downloads", "Do downloads continue when I leave the app or turn off the screen?",
            "\n            Active downloads use Android's foreground download service and show download status while it runs. You can leave the reader, and finished chapters remain available while other chapters transfer. On Android versions that ask for notification permission, allow it if you want the usual visible notification controls and status.\n\n            Android, battery saving, network loss or the phone maker's app restrictions can interrupt background work. Keep EvtaLio open for a short test if the phone stops transfers, and check Downloads when you return. Force-stopping or uninstalling the app stops its work; this guide does not promise an uninterrupted overnight queue on every phone.\n        ",
            "background screen closed service sleep battery notification",
        ),
        entry(
            "offline-test", "downloads", "How can I check that a chapter really works offline?",
            "\n            Wait for the chapter to show as completed in Downloads. Stay signed in, then temporarily turn off Wi-Fi and mobile data or use airplane mode. Open that saved chapter in EvtaLio and move through several pages, including near the end. Restore your connection when you finish the check.\n\n            When you start EvtaLio without a connection, it opens Downloads if you are already signed in. You can still open Home or Library. Covers loaded earlier can appear on all three screens; for a title with a saved chapter, a downloaded page can serve as its thumbnail if the original cover is unavailable.\n\n            Try a few chapters before committing to a large series. A browser page that was recently viewed is not the same as a completed EvtaLio download. If a chapter works online but fails in this check, look at its download status and report the source and chapter; do not assume the rest of the series was saved correctly.\n        ",
            "test airplane mode without internet verify offline completed",
        ),
        entry(
            "delete-downloads", "storage", "How do I delete one chapter, all chapters of a manga or every download?",
            "\n            In Downloads, open the manga and use a chapter's options to delete that chapter, or choose Delete all chapters for that manga. The top-level Downloads screen also has Delete all for the current profile. Review the confirmation before deleting.\n\n            Deleting a selection stops its active transfers and removes its saved or partial chapter files and queue records. Library titles, bookmarks and reading progress stay saved, and other account profiles are not included. To read those deleted chapters offline again, you must save them again while the source is accessible.\n        ",
            "delete all remove downloads queue clear files per manga",
        ),
        entry(
            "files-vs-library", "storage", "Why are files still taking space after I removed a library title?",
            "\n            The library record and downloaded chapter files are separate. Removing the title hides its active library entry and reading metadata, while Downloads keeps the files until you delete them there. This separation lets you clean up your shelves without accidentally deleting large offline collections.\n\n            To free download storage, delete the relevant manga or chapters in Downloads. An imported CBZ or ZIP is also a device-local collection, not part of an online metadata backup. Do not clear Android app data as a routine cleanup step unless you are ready to lose app-owned files and unsynced changes.\n        ",
            "storage library remove files remain disk space",
        ),
        entry(
            "storage-limit", "storage", "What does the storage limit do, and does 0 mean unlimited space?",
            "\n            Account → Library tools → Download preferences has a Storage limit in MiB. It counts completed and partial downloaded chapter images across this device's profiles. When the app cannot safely continue within the limit or available space, downloads pause instead of silently removing saved chapters.\n\n            A value of 0 means no app-imposed download cap. Your phone still has a finite amount of storage. Lowering the limit does not delete files already saved. Delete unneeded downloads or free phone space, adjust the limit if needed, then resume the affected queue.\n        ",
            "cap limit 0 unlimited mib full disk partial storage",
        ),
        entry(
            "wifi-data", "storage", "Can I restrict downloads and update checks to Wi-Fi?",
            "\n            Yes. Download preferences has a Wi-Fi only switch for chapter downloads. Library updates & alerts has a separate Check on Wi-Fi only setting for automatic chapter-list checks. These are separate choices, so review both if you want to limit mobile-data use.\n\n            Hosted chapter push (Google) uses your available internet connection, including mobile data. The Wi-Fi-only switches apply to phone checks and chapter downloads, not Google push registration or delivery. Leave hosted push off if you do not want that connection.\n\n            Android must identify a validated Wi-Fi connection. A VPN or unusual network setup can hide that connection from the app. If a series pauses because Wi-Fi is unavailable, reconnect or change the preference, then resume it in Downloads. Turning off Wi-Fi only allows data use; it does not make a source accessible or provide free mobile data.\n        ",
            "wifi wi-fi mobile data vpn network metered",
        ),
        entry(
            "automatic-refresh", "updates", "Does my library refresh automatically, and can I still use Refresh?",
            "\n            Library refresh turns on automatically after sign-in unless this account has a saved Off choice on this phone. Open Account → Reading → Library updates & alerts to change it, choose a check frequency or use Wi-Fi only. Android can then run periodic chapter-list checks on this phone, including after you leave the app. The normal choices are 1, 6, 12 or 24 hours; they are scheduling requests, not exact deadlines.\n\n            Library checks for new chapters when you open it online and periodically while it is visible. Tap Check for new chapters in Library to request a fresh check. On MangaHub, the app requests a fresh copy of the saved title’s public chapter list. If you have a saved reading position and a later unread chapter is already in the catalog, tap Latest to read it or tap your saved chapter to continue. If the source is unavailable, the last saved list stays visible. When a new readable chapter is detected, its cover shows NEW and the chapter number. To check from Home, scroll to the very top of Home, pull down and release after the refresh indicator appears. Home shows a brief animation, then the checks continue quietly; the animation ending does not mean every source has finished. NEW badges and the library order update as unread releases are detected. Automatic checks run quietly, and automatic metadata refresh can remain enabled while chapter notifications are off. A refresh needs a connection and an available source. It updates known chapter information; it does not automatically save chapter images for offline reading. In Library updates & alerts, Check library now shows its requested, running and result messages inside the open settings window. Android may leave a request waiting until your connection and phone settings allow it to run.\n        ",
            "auto refresh manual refresh frequency background 6 hours",
        ),
        entry(
            "notifications-closed", "updates", "Will I get a new-chapter notification when the app is closed?",
            "\n            EvtaLio can check for updates on this phone and notify you when a saved title has a newly detected chapter listing. After sign-in, Notify me about new chapters turns on automatically when Android notifications are allowed, unless you saved Off. Allow the permission in App setup if needed. You can change alerts in Library updates & alerts; enabling them also enables automatic library refresh.\n\n            Hosted chapter push (Google) also turns on automatically for the main hosted service when notification permission is available, unless you saved Off. It provides server alerts from supported Asura Scans and ManhuaPlus.com listings. Other supported sources keep the phone's scheduled checks. Hosted push needs Google Play services, internet and a valid hosted sign-in; it can reach the app while its screen is closed. The app checks your current account, library membership, alert choice and Android permission before posting, and shares duplicate suppression with phone checks.\n\n            Delivery is not instant or guaranteed. Leaving the app is different from force-stopping it: force-stop, uninstall, no connection or aggressive battery restrictions can prevent or delay alerts. A listing can also be locked or unavailable at its source.\n        ",
            "closed app background alert notification push",
        ),
        entry(
            "hosted-push", "updates", "How do I turn hosted chapter push on or off?",
            "\n            After sign-in, hosted chapter push and chapter alerts turn on automatically when Android allows notifications and the main hosted account service is in use. You do not need to turn them on again after granting permission. Saved Off choices stay off, including earlier settings kept during an update. Open Account → Reading → Library updates & alerts to change a choice, then Save settings. Its status explains whether Google registration is ready, pending or unavailable; an On switch alone does not confirm registration or delivery.\n\n            Turn Hosted chapter push off and save to stop showing hosted alerts on this device. The app requests removal of its push registration and Google push token; disconnected cleanup may wait for a connection. Signing out stops that account’s alerts and requests removal of its registration. Your saved choices remain on this phone for that account and account service, so signing back in restores them when permission allows. Another account has its own choices. These choices are not synced to other devices. Turn off Notify me about new chapters to stop both hosted and phone alerts; automatic catalog refresh can remain on.\n\n            Check frequency and Check on Wi-Fi only control phone-based source checks. Hosted push and its registration can use the device's available internet connection, including mobile data. The server currently checks supported saved Asura Scans and ManhuaPlus.com titles; sync your library so it knows your saved titles. No chapter images are downloaded because a push arrived.\n        ",
            "firebase google fcm hosted push opt in off consent mobile data wifi server registration",
        ),
        entry(
            "push-privacy", "support", "What is shared when I enable Google hosted push?",
            "\n            After sign-in to the main hosted EvtaLio service, hosted push is enabled automatically when Android allows notifications, unless a saved Off choice applies. With eligible settings and Google Play services available, the app requests a Firebase Cloud Messaging token. You can turn hosted push off in Account → Reading → Library updates & alerts and save. Google processes its installation/device registration information to deliver messages. EvtaLio links a random installation identifier, push token, app version and platform to your signed-in account. Push messages can include account/title/chapter identifiers, the chapter's public source address, chapter number and observation time.\n\n            Account passwords, personal-server credentials, source cookies, private comic files and chapter images are not included in push registration or messages. Google Analytics is not enabled. Your saved library and valid account are checked again before the app shows a chapter notification; its lock-screen public preview uses a generic library-update message. Turning push off blocks display immediately and requests cleanup, but it does not promise deletion of every Google installation record or immediate cleanup while offline.\n        ",
            "push privacy google firebase token installation device analytics data account notifications",
        ),
        entry(
            "notification-permissions", "updates", "Which permissions and setup options should I allow?",
            "\n            After sign-in, EvtaLio shows a one-time setup explanation if notification access is needed and your saved choices allow alerts. Tap Allow notifications to see Android’s permission request. Granting it automatically activates eligible alerts; you do not need extra enable steps. If you decline or previously tried the request, EvtaLio sends you to Android settings instead of repeatedly requesting permission. You can continue reading and revisit Account → App setup later. Its three-item checklist covers phone features; Google registration has a separate status. On Android 13 or later, notification permission is needed for chapter alerts. Also check Android Settings → Apps → EvtaLio → Notifications and the New library chapters channel. Notification permission controls alerts, not whether metadata refresh is allowed to run.\n\n            Use Android's file picker when exporting a backup or importing an archive. Only choose files and destinations you intend to use. Battery settings can affect background work, but granting a permission does not guarantee a blocked source will load. You can revisit the setup checklist and Android settings later.\n        ",
            "permission allow setup checklist android 13 battery files",
        ),
        entry(
            "missing-alerts", "updates", "Why am I not getting alerts even though a website has updated?",
            "\n            Check that Auto refresh library and Notify me about new chapters are enabled, then save the settings. Verify Android notification permission and the chapter channel, your chosen network requirement, the account connection and any battery restrictions. The title must be in your current account's library.\n\n            Check library now requests a check after settings are saved, and pulling down from the very top of Home checks lists while you are using the app. The first successful background observation establishes a baseline rather than notifying you about every old chapter. Sites without reliable numeric chapter information, sites needing browser access and delayed Android jobs can prevent or delay an alert.\n        ",
            "not receiving missing notification baseline battery delayed",
        ),
        entry(
            "alert-is-listing", "updates", "Does a chapter alert mean I can read or download that chapter now?",
            "\n            An alert means EvtaLio detected a newer numeric chapter listing for a saved title. A listing can appear before the chapter becomes freely accessible, and it may be locked or restricted by the source. It does not confirm that all images have been fetched or that a download is permitted.\n\n            Open the title to review the available chapter and its source status. EvtaLio does not automatically download a chapter when it sends an alert, and neither a notification nor account membership bypasses a source's payment or access requirements.\n        ",
            "new release listing locked access not auto download",
        ),
        entry(
            "sync-contents", "backups", "What is saved to my account, and what stays only on this phone?",
            "\n            Account library sync saves metadata such as source-title entries, shelves, chapter/read history, reading positions and page bookmarks. It lets the connected Android app and website share source-library records when they use the same account and synchronization succeeds.\n\n            Downloaded image files, imported CBZ/ZIP contents and personal-library credentials are not uploaded with that metadata. Reader preferences and source browser sessions are also device-specific. A synced title can appear on another device without its offline pages; you still need source access, a new download, a reimport or a reconnected personal library there.\n        ",
            "cloud sync images files metadata account uploaded",
        ),
        entry(
            "sync-timing", "backups", "When does library backup or account sync run automatically?",
            "\n            While EvtaLio is open and connected, account library metadata syncs about every minute. Returning to the app, reconnecting and saved edits also request a sync. A valid signed-in session and reachable account service are needed. This transfers library metadata; it does not fetch source catalogs or chapter images.\n\n            Closed-app retries follow Android scheduling. Periodic background account sync has a minimum interval of 15 minutes, and Android can delay it further; the one-minute foreground timing does not apply while the app is closed. These retries do not guarantee that every change has uploaded immediately.\n\n            For a deliberate checkpoint, open Account → Sync library now and wait for the status to confirm that the library and reading progress synced. Automatic account sync is different from exporting a JSON backup: the app does not silently create a new backup file in your Downloads folder whenever you refresh.\n        ",
            "auto backup opening refresh when upload sync timing pending",
        ),
        entry(
            "export-backup", "backups", "How do I create a separate Android library backup?",
            "\n            Open Account → Library tools → Library backup → Export library backup. Use Android's file picker to save the JSON file somewhere you can access outside EvtaLio's private storage, such as your own document folder or a storage service you trust. Keep a copy before reinstalling or changing phones.\n\n            The backup includes library metadata, bookmarks, reading positions and retained removed-title records. It excludes chapter images, archive contents, passwords, recovery codes, sign-in tokens and personal-server credentials. Treat the file as private because it reveals your reading library even though it does not contain your password.\n        ",
            "export json manual backup file private",
        ),
        entry(
            "import-backup", "backups", "How do I restore a backup, and can I import the website's JSON file?",
            "\n            For an Android backup, open Account → Library tools → Library backup → Import library backup, choose the file, review the proposed additions, merges, retained newer positions and removed-record counts, then choose Merge backup. Cancel makes no changes. The merge keeps newer reading positions according to the app's merge rules. Existing downloaded chapters are kept.\n\n            Android and website backups have different formats and are not direct cross-import files. Use the connected account to share source-library metadata between platforms. On a new phone, Android backup restoration still requires local archives to be reimported and personal libraries to be reconnected; a JSON file alone cannot restore chapter images.\n        ",
            "restore import merge json web format different",
        ),
        entry(
            "uninstall-backup", "backups", "Will the app upload everything automatically just before I uninstall it?",
            "\n            No. Android does not reliably let an app run a final upload while it is being uninstalled. Do not rely on uninstalling, force-stopping or clearing app data to trigger a backup. Before doing any of those, tap Sync library now, wait for confirmation and export a separate Android library JSON backup.\n\n            Uninstalling or clearing app data can remove app-owned downloads, imported archives, the sign-in session and unsynced local changes. Android system backup is not enabled as a replacement for EvtaLio's own sync and export controls. Download or import chapter files again after reinstalling.\n        ",
            "uninstall clear data delete app automatic upload last backup",
        ),
        entry(
            "new-phone", "backups", "How do I move EvtaLio to a new phone and keep my place?",
            "\n            On the old phone, sync the library and wait for confirmation, export an Android library backup, and privately save a recovery code if you may need it. Keep the original archives separately if you imported comics. Install EvtaLio on the new phone and sign in to the same connected account, then sync.\n\n            Your last successfully uploaded source-library metadata can return, including saved chapter/page positions and bookmarks. Import your Android JSON backup if needed after reviewing the merge. Download supported chapters again, reimport archives and reconnect Komga/Kavita. Neither account sync nor a metadata backup transfers the old phone's chapter files.\n        ",
            "change transfer phone reinstall recover progress last chapter",
        ),
        entry(
            "archive-import", "files", "Which local comic files can I import on Android?",
            "\n            Use Account → Library tools → Import CBZ / ZIP manga and choose a genuine CBZ or ZIP containing JPG/JPEG, PNG, WebP or GIF images. The importer puts pages in natural filename order. A CBZ is treated as one imported chapter; a ZIP can use separate image folders as chapter groups.\n\n            Android currently limits an import to 1,000 images and 5,000 archive entries, with up to 20 MiB per image and 512 MiB of expanded image data. Unsafe or oversized archives are rejected. PDF, CBR/RAR, screenshots used as title links and renamed non-ZIP files are not supported imports. These Android limits differ from website upload limits.\n        ",
            "cbz zip local import pdf cbr rar images screenshots folders 1000",
        ),
        entry(
            "personal-libraries", "files", "Can I read my own Komga or Kavita library?",
            "\n            Open Account → Library tools → Personal libraries · Komga / Kavita. Connect a server you are authorized to use over HTTPS, enter the requested API key or supported Komga sign-in details, then choose Test and save. Browse the connected catalog and add titles to EvtaLio.\n\n            The server must be reachable and compatible with the app. Credentials remain encrypted on this device and are excluded from backups and account sync. Reconnect the server on a new phone. Forget connection removes its saved credentials from this device while keeping already downloaded chapters. Kavita needs compatible Auth-Key API support.\n        ",
            "komga kavita personal server own library api key",
        ),
        entry(
            "web-private-files", "files", "Why can't I open website-uploaded private comics in the Android reader?",
            """
            The website's uploaded private collection and the Android app's local archive collection have different file storage and readers. Sharing a EvtaLio account does not transfer those private chapter files into Android, and website-private archive entries are not added to the native source library.

            To read the same authorized comic offline on Android, keep its original CBZ or ZIP and import it through Android's Library tools. This creates a local Android collection with its own file references; do not expect the website's private-reader bookmark links to become native image files automatically. Use the website's own FAQ for its offline browser features.
        """,
            "website private archive uploaded web android files separate",
        ),
        entry(
            "suggestions-help", "support", "How do I send a suggestion or ask for help?",
            "\n            In Account → Support, choose Send a suggestion or Need help?. Select the most suitable category and write a clear message. You must be signed in to submit. Your app version is included so the report can be understood in context; screenshots, chapter images and sign-in details are not attached automatically.\n\n            My reports shows reports saved on this device and their delivery status. A waiting report can retry when the account service is reachable. Sent means the service received it, not that someone has reviewed, resolved or replied to it. An email reply or response deadline is not promised.\n        ",
            "support suggestion help contact reports sent queued",
        ),
        entry(
            "report-loading", "support", "How do I report a manga or chapter that will not load?",
            "\n            Open the title's Library options and choose Report a loading problem. The reader can also offer a report action for a loading failure. Review the form, describe what happened and include the affected chapter or page. The optional manga details can include the title, source, safe page address and error status; review them before submitting.\n\n            Explain whether you were reading online or a completed offline download, and whether the chapter opens normally on the source website. Leave out passwords, recovery codes, API keys and other private information. Reporting a source problem records it for review; it does not automatically repair the website or grant access to blocked content.\n        ",
            "report loading error broken chapter 403 page screenshot",
        ),
        entry(
            "rights-safety", "support", "Does EvtaLio give me permission to download every manga it can display?",
            "\n            No. EvtaLio is a reader and library tool. Manga and artwork remain the property of their respective rights holders. Only read, import or download material you are authorized to use, and follow the source's terms and any applicable rights restrictions. A working image link, a library bookmark or a source shortcut is not a copyright license.\n\n            The app does not unlock paid chapters or remove access controls. A disclaimer does not erase copyright obligations. Support creators and use official readers where required. Keep account passwords, recovery codes and personal-library credentials private, and do not share backups or chapter files without the necessary permission.\n        ",
            "copyright disclaimer license legal permission rights privacy safety paid",
        ),
    )

    // Normalized search text per question id: topic title, question, answer and keywords.
    private val searchable: Map<String, String> by lazy {
        // Maps each topic id to its title so the title can be added to each question's search
        // text. If a question ever used a topic id missing from topics, the lookup would return
        // null. The string template would then insert the literal word "null" into that question's
        // search text.
        val topicTitles = topics.associate { it.id to it.title }
        // Builds one entry per question: topic title, question, answer and keywords joined with
        // spaces, then normalized once. For example, the chapter-order answer's "Ch.12.5" is
        // stored as "ch 12 5", and "Title A–Z" becomes "title a z". Because search() does
        // substring checks on these joined strings, a term can match across a word boundary that
        // normalization turned into a space. Building this lazily keeps the regex and Unicode work
        // off object initialization until the first search. It also means the index is never
        // rebuilt, which is fine because questions is immutable.
        questions.associate { question ->
            question.id to normalize(
                "${topicTitles[question.topic]} ${question.question} ${question.answer} ${question.keywords}",
            )
        }
    }

    /**
     * Cleans raw user input before normalization. It drops ISO control characters unless they are
     * also whitespace, turns every whitespace character into a plain space, and then keeps at most
     * MAX_QUERY_LENGTH characters. For example, "sync\tnow" followed by a NUL becomes "sync now":
     * the tab becomes a space and the NUL is removed. Runs of spaces are not collapsed and the
     * ends are not trimmed here; normalize() does that later inside search(). The steps run as
     * filter, then map, then take, so the length cap applies only to characters that survive
     * filtering.
     */
    fun sanitizeQuery(raw: String): String = raw
        .filter { !it.isISOControl() || it.isWhitespace() }
        .map { if (it.isWhitespace()) ' ' else it }
        .take(MAX_QUERY_LENGTH)
        .joinToString(separator = "")

    /**
     * Returns the questions whose search text contains every query term, in list order, optionally
     * limited to one topic id. A null topic means every topic. An unknown topic id yields an empty
     * list, because no question's topic equals it. Matching is a case- and accent-insensitive
     * substring test, not whole-word or ranked. "sync" therefore also matches "synced" and
     * "syncing", and the result order never depends on how well a question matches.
     */
    fun search(query: String, topic: String? = null): List<MobileFaqQuestion> {
        // Sanitizes, then normalizes the query and splits it on single spaces. normalize() has
        // already collapsed separators and trimmed, so the only empty piece arises when the
        // normalized query is empty: "".split(' ') returns one empty string, which the filter
        // removes. For example, "Wi-Fi  403!" normalizes to "wi fi 403", giving the terms wi, fi
        // and 403. A query of only punctuation, such as "?!", gives no terms at all.
        val terms = normalize(sanitizeQuery(query)).split(' ').filter { it.isNotEmpty() }
        // The topic check runs first, so the index is only consulted for questions in the
        // requested topic. With no terms, all() on an empty list is true, so an empty or
        // punctuation-only query returns every question in the topic, or the whole list when topic
        // is null. getValue() would throw for an id missing from the index. That cannot happen
        // here, because the index is built from this same list.
        return questions.filter { question ->
            (topic == null || question.topic == topic) &&
                terms.all { searchable.getValue(question.id).contains(it) }
        }
    }

    /**
     * Builds a question from its parts and applies trimIndent() to the answer only. trimIndent()
     * drops a blank first and last line and removes the smallest indentation shared by the
     * non-blank lines. For example, "\n            Text.\n\n            More.\n        " becomes
     * "Text.\n\nMore.": the leading newline and the eight-space final line are dropped, twelve
     * spaces are removed from each text line, and the empty line between paragraphs survives. The
     * question and keywords strings are stored unchanged. keywords defaults to empty, but every
     * shown call passes a value.
     */
    private fun entry(
        id: String,
        topic: String,
        question: String,
        answer: String,
        keywords: String = "",
    ): MobileFaqQuestion = MobileFaqQuestion(
        id = id,
        topic = topic,
        question = question,
        answer = answer.trimIndent(),
        keywords = keywords,
    )

    /**
     * Folds text into a comparable form for both indexing and queries. NFKD splits accented
     * letters into a base letter plus combining marks, and \p{M}+ deletes those marks, so "café"
     * becomes "cafe". The compatibility mapping also turns forms such as the "ﬁ" ligature into
     * plain "fi". Lowercasing with Locale.ROOT gives the same result whatever the device language.
     * Every run of characters that are neither letters nor digits then becomes one space, and the
     * ends are trimmed. So "What’s new" becomes "what s new", "1–100" becomes "1 100", and
     * "Account → Security" becomes "account security".
     */
    private fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace("[^\\p{L}\\p{N}]+".toRegex(), " ")
        .trim()
}
