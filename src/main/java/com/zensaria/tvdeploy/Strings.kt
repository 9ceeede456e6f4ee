/*
 * Holds the user-facing texts of a TV deployment screen, with one `Strings` value per language:
 * `FR` in French and `EN` in English. Plain fields are fixed texts. Function-typed fields take an
 * IP address, an install detail or a message and return the finished sentence. The fields fall
 * into general screen text, setup steps per TV brand, progress lines and error lines, with Samsung
 * and LG each getting their own connect and install errors. No field has a default value, so each
 * language value must supply all of them, and a new field must be added to both `FR` and `EN` or
 * they will not compile.
 */
package com.zensaria.tvdeploy

data class Strings(
    val title: String,
    val phoneIpLabel: (String) -> String,
    val phoneIpUnavailable: String,
    val ipHint: String,
    val deployButton: String,
    val deployingButton: String,
    val setupSamsung: String,
    val setupLg: String,
    val success: String,
    val errorPrefix: String,

    // Progress messages
    val progressConnecting: (String) -> String,
    val progressConnected: String,
    val progressSending: String,
    val progressInstalling: String,
    val progressInstalled: String,
    val progressLaunching: String,
    val progressFetchingKey: (String) -> String,
    val progressSshEstablished: String,
    val progressLaunchUnconfirmed: String,

    // Error messages
    val errSamsungConnect: (String) -> String,
    val errSamsungTransfer: String,
    val errSamsungInstall: (String) -> String,
    val errLgKeyServer: String,
    val errLgUnreachable: (String) -> String,
    val errLgSsh: String,
    val errLgInstall: (String) -> String,
    val errLgTimeout: String,
    val errGeneric: (String) -> String
)

val FR = Strings(
    title = "Lumen Player \u2014 D\u00e9ploiement TV",
    phoneIpLabel = { ip -> "IP de ce t\u00e9l\u00e9phone : $ip\n(\u00e0 renseigner sur la TV, voir instructions ci-dessus)" },
    phoneIpUnavailable = "IP de ce t\u00e9l\u00e9phone introuvable \u2014 v\u00e9rifie que le Wi-Fi est activ\u00e9.",
    ipHint = "Adresse IP de la TV (ex : 192.168.1.5)",
    deployButton = "D\u00e9ployer",
    deployingButton = "D\u00e9ploiement en cours...",
    setupSamsung = "Avant de commencer (Samsung TV) :\n" +
        "1. Sur la TV : ouvre Apps, reste appuy\u00e9 environ 5 secondes sur une ic\u00f4ne d'application.\n" +
        "2. Active le \"Mode d\u00e9veloppeur\" (ON) \u2014 la TV demande une adresse IP.\n" +
        "3. Renseigne l'adresse IP de CE t\u00e9l\u00e9phone (R\u00e9glages Wi-Fi \u2192 d\u00e9tails du r\u00e9seau).\n" +
        "4. Valide, la TV red\u00e9marre Smart Hub (~30s).\n" +
        "5. La TV et ce t\u00e9l\u00e9phone doivent \u00eatre sur le m\u00eame r\u00e9seau Wi-Fi.",
    setupLg = "Avant de commencer (LG TV) :\n" +
        "1. Sur la TV : installe \"Developer Mode\" depuis le LG Content Store.\n" +
        "2. Ouvre-la, active le Mode d\u00e9veloppeur (ON).\n" +
        "3. Active AUSSI le bouton \"Key Server\" \u2014 indispensable.\n" +
        "4. Note l'adresse IP affich\u00e9e.\n" +
        "5. La TV et ce t\u00e9l\u00e9phone doivent \u00eatre sur le m\u00eame r\u00e9seau Wi-Fi.",
    success = "D\u00e9ploiement termin\u00e9 avec succ\u00e8s.",
    errorPrefix = "ERREUR : ",

    progressConnecting = { ip -> "Connexion \u00e0 $ip..." },
    progressConnected = "Connect\u00e9.",
    progressSending = "Envoi du paquet...",
    progressInstalling = "Installation en cours...",
    progressInstalled = "Installation r\u00e9ussie.",
    progressLaunching = "Lancement de l'application...",

    progressFetchingKey = { ip -> "R\u00e9cup\u00e9ration de la cl\u00e9 de connexion depuis la TV ($ip)..." },
    progressSshEstablished = "Connexion \u00e9tablie avec la TV.",
    progressLaunchUnconfirmed = "(lancement non confirm\u00e9, mais l'installation a r\u00e9ussi)",

    errSamsungConnect = { ip -> "Impossible de se connecter \u00e0 la TV ($ip).\n" +
        "V\u00e9rifie que :\n" +
        "- le Mode d\u00e9veloppeur est activ\u00e9 sur la TV\n" +
        "- l'adresse IP de ce t\u00e9l\u00e9phone est bien renseign\u00e9e dans le champ IP sur la TV\n" +
        "- la TV et ce t\u00e9l\u00e9phone sont sur le m\u00eame r\u00e9seau" },
    errSamsungTransfer = "Le transfert a \u00e9t\u00e9 interrompu en cours de route.\n" +
        "\u00c9teins puis rallume la TV (ou d\u00e9sactive puis r\u00e9active le Mode d\u00e9veloppeur), puis r\u00e9essaie.",
    errSamsungInstall = { detail -> "L'installation a \u00e9chou\u00e9 sur la TV : $detail" },

    errLgKeyServer = "Impossible de r\u00e9cup\u00e9rer la cl\u00e9 de connexion depuis la TV.\n" +
        "V\u00e9rifie que le bouton \"Key Server\" est bien activ\u00e9 dans l'application Mode d\u00e9veloppeur sur la TV.",
    errLgUnreachable = { ip -> "Impossible de joindre la TV ($ip).\n" +
        "V\u00e9rifie que le Mode d\u00e9veloppeur est activ\u00e9 et que la TV et ce t\u00e9l\u00e9phone sont sur le m\u00eame r\u00e9seau." },
    errLgSsh = "Connexion refus\u00e9e par la TV.\n" +
        "V\u00e9rifie que le Mode d\u00e9veloppeur est bien activ\u00e9 sur la TV.",
    errLgInstall = { detail -> "L'installation a \u00e9chou\u00e9 sur la TV : $detail" },
    errLgTimeout = "La TV n'a pas confirm\u00e9 l'installation \u00e0 temps. R\u00e9essaie.",

    errGeneric = { msg -> "Une erreur est survenue : $msg" },
)

/**
 * English counterpart of `FR`, with the same fields and the same line structure. `errorPrefix`
 * ends in a space, so appending a message gives "ERROR: message". `errSamsungInstall` and
 * `errLgInstall` produce the same wording here; they are separate fields and can diverge
 * independently. For example, `EN.errLgInstall("timeout")` returns "Installation failed on the TV:
 * timeout".
 */
val EN = Strings(
    title = "Lumen Player \u2014 TV Deploy",
    phoneIpLabel = { ip -> "This phone's IP: $ip\n(enter it on the TV, see instructions above)" },
    phoneIpUnavailable = "Could not find this phone's IP \u2014 check that Wi-Fi is enabled.",
    ipHint = "TV IP address (e.g. 192.168.1.5)",
    deployButton = "Deploy",
    deployingButton = "Deploying...",
    setupSamsung = "Before you start (Samsung TV):\n" +
        "1. On the TV: open Apps, press and hold an app icon for about 5 seconds.\n" +
        "2. Turn Developer mode ON \u2014 the TV will ask for an IP address.\n" +
        "3. Enter THIS phone's IP address (Wi-Fi settings \u2192 network details).\n" +
        "4. Confirm, the TV restarts Smart Hub (~30s).\n" +
        "5. The TV and this phone must be on the same Wi-Fi network.",
    setupLg = "Before you start (LG TV):\n" +
        "1. On the TV: install \"Developer Mode\" from the LG Content Store.\n" +
        "2. Open it, turn Developer Mode ON.\n" +
        "3. ALSO turn on the \"Key Server\" toggle \u2014 required.\n" +
        "4. Note the IP address shown.\n" +
        "5. The TV and this phone must be on the same Wi-Fi network.",
    success = "Deployment completed successfully.",
    errorPrefix = "ERROR: ",

    progressConnecting = { ip -> "Connecting to $ip..." },
    progressConnected = "Connected.",
    progressSending = "Sending package...",
    progressInstalling = "Installing...",
    progressInstalled = "Installation successful.",
    progressLaunching = "Launching the app...",

    progressFetchingKey = { ip -> "Fetching connection key from the TV ($ip)..." },
    progressSshEstablished = "Connection established with the TV.",
    progressLaunchUnconfirmed = "(launch not confirmed, but installation succeeded)",

    errSamsungConnect = { ip -> "Could not connect to the TV ($ip).\n" +
        "Check that:\n" +
        "- Developer mode is enabled on the TV\n" +
        "- this phone's IP address is entered in the TV's IP field\n" +
        "- the TV and this phone are on the same network" },
    errSamsungTransfer = "The transfer was interrupted partway through.\n" +
        "Turn the TV off and back on (or Developer mode off then on), then try again.",
    errSamsungInstall = { detail -> "Installation failed on the TV: $detail" },

    errLgKeyServer = "Could not retrieve the connection key from the TV.\n" +
        "Check that the \"Key Server\" toggle is enabled in the Developer Mode app on the TV.",
    errLgUnreachable = { ip -> "Could not reach the TV ($ip).\n" +
        "Check that Developer mode is enabled and that the TV and this phone are on the same network." },
    errLgSsh = "Connection refused by the TV.\n" +
        "Check that Developer mode is enabled on the TV.",
    errLgInstall = { detail -> "Installation failed on the TV: $detail" },
    errLgTimeout = "The TV did not confirm installation in time. Try again.",

    errGeneric = { msg -> "An error occurred: $msg" },
)
