package com.ixvovo.pontoserviciohogar;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int card_bg = 2131034160;
        public static int green_primary = 2131034222;
        public static int text_dark = 2131034901;
        public static int white = 2131034904;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_blueprint_pattern = 2131165306;
        public static int bg_btn_pagar = 2131165307;
        public static int bg_pill_pago = 2131165308;
        public static int ic_add_circle_green = 2131165343;
        public static int ic_alert_warning = 2131165344;
        public static int ic_arrow_back = 2131165345;
        public static int ic_avatar_placeholder = 2131165347;
        public static int ic_edit_pencil = 2131165356;
        public static int ic_eliminar_cuenta = 2131165357;
        public static int ic_email = 2131165358;
        public static int ic_energy_consumption = 2131165359;
        public static int ic_handshake = 2131165360;
        public static int ic_help_circle = 2131165361;
        public static int ic_key = 2131165362;
        public static int ic_language = 2131165364;
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_location_pin = 2131165367;
        public static int ic_lock = 2131165368;
        public static int ic_logo = 2131165369;
        public static int ic_logo_toolbar = 2131165370;
        public static int ic_logout = 2131165371;
        public static int ic_maintenance_tools = 2131165375;
        public static int ic_menu_completo = 2131165376;
        public static int ic_nav_historial = 2131165381;
        public static int ic_nav_inicio = 2131165382;
        public static int ic_nav_perfil = 2131165383;
        public static int ic_notification = 2131165384;
        public static int ic_pdf_file = 2131165388;
        public static int ic_person_green = 2131165389;
        public static int ic_phone = 2131165390;
        public static int ic_speedometer = 2131165392;
        public static int ic_telephone = 2131165393;
        public static int ic_wallet = 2131165394;
        public static int ic_water_drop = 2131165395;
        public static int img_building_gastos = 2131165396;
        public static int img_car = 2131165397;
        public static int img_clothes = 2131165398;
        public static int img_faucet_agua = 2131165399;
        public static int img_house_arriendo = 2131165400;
        public static int img_internet_tel = 2131165401;
        public static int img_lightbulb_luz = 2131165402;
        public static int img_minimarkt = 2131165403;
        public static int img_pet = 2131165404;
        public static int img_school = 2131165405;
        public static int img_store_outros = 2131165406;
        public static int item_almozo = 2131165408;
        public static int item_auto = 2131165409;
        public static int item_cine = 2131165410;
        public static int item_contrucion = 2131165411;
        public static int item_educacion = 2131165412;
        public static int item_ginasio = 2131165413;
        public static int item_hotel = 2131165414;
        public static int item_jardineria = 2131165415;
        public static int item_juegos = 2131165416;
        public static int item_mascota = 2131165417;
        public static int item_peluqueria = 2131165418;
        public static int item_salud = 2131165419;
        public static int item_supermercado = 2131165420;
        public static int item_telefonia = 2131165421;
        public static int item_trasporte = 2131165422;
        public static int item_vestuario = 2131165423;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottomNav = 2131230816;
        public static int bottomNavMenu = 2131230817;
        public static int bottomNavUniversal = 2131230818;
        public static int btnAddSaldo = 2131230828;
        public static int btnAtivarPro = 2131230829;
        public static int btnBack = 2131230830;
        public static int btnBackEdit = 2131230831;
        public static int btnBackMenu = 2131230832;
        public static int btnBackUniversal = 2131230833;
        public static int btnCerrarSesion = 2131230834;
        public static int btnEditarPerfil = 2131230835;
        public static int btnEliminarCuenta = 2131230836;
        public static int btnIdioma = 2131230837;
        public static int btnLangES = 2131230838;
        public static int btnLangPT = 2131230839;
        public static int btnLogin = 2131230840;
        public static int btnPagarMensalidade = 2131230841;
        public static int btnSaveProfile = 2131230842;
        public static int btnSignup = 2131230843;
        public static int btn_eliminar_cuenta = 2131230844;
        public static int cardAgua = 2131230849;
        public static int cardArriendo = 2131230850;
        public static int cardGastos = 2131230851;
        public static int cardInternet = 2131230852;
        public static int cardLuz = 2131230853;
        public static int cardMenuCompleto = 2131230854;
        public static int etEditEmail = 2131230934;
        public static int etEditPhone = 2131230935;
        public static int etLoginEmail = 2131230936;
        public static int etLoginPassword = 2131230937;
        public static int etNewPassword = 2131230938;
        public static int etOldPassword = 2131230939;
        public static int etSignupConfirmPassword = 2131230940;
        public static int etSignupEmail = 2131230941;
        public static int etSignupName = 2131230942;
        public static int etSignupPassword = 2131230943;
        public static int headerCategoria = 2131230973;
        public static int itemAgua = 2131230996;
        public static int itemAlmozo = 2131230997;
        public static int itemArriendo = 2131230998;
        public static int itemAuto = 2131230999;
        public static int itemCine = 2131231000;
        public static int itemContrucion = 2131231001;
        public static int itemEducacion = 2131231002;
        public static int itemGastoComun = 2131231003;
        public static int itemGinasio = 2131231004;
        public static int itemHotel = 2131231005;
        public static int itemInternet = 2131231006;
        public static int itemJardineria = 2131231007;
        public static int itemJuegos = 2131231008;
        public static int itemLuz = 2131231009;
        public static int itemMascota = 2131231010;
        public static int itemPeluqueria = 2131231011;
        public static int itemSalud = 2131231012;
        public static int itemSupermercado = 2131231013;
        public static int itemTelefonia = 2131231014;
        public static int itemTrasporte = 2131231015;
        public static int itemVestuario = 2131231016;
        public static int ivAppLogo = 2131231018;
        public static int ivAppLogoSignup = 2131231019;
        public static int ivIconeCategoria = 2131231020;
        public static int ivLogoApp = 2131231021;
        public static int ivNotification = 2131231022;
        public static int ivPerfilFotoCentral = 2131231023;
        public static int ivVoiceCommand = 2131231024;
        public static int ivVoiceCommandMenu = 2131231025;
        public static int llHistorialTotal = 2131231039;
        public static int llHistorialUniversal = 2131231040;
        public static int llIndicadorCarrossel = 2131231041;
        public static int llUltimosPagosMain = 2131231042;
        public static int navHistorial = 2131231103;
        public static int navHistorialCentral = 2131231104;
        public static int navInicio = 2131231105;
        public static int navPerfil = 2131231106;
        public static int navPerfilActive = 2131231107;
        public static int topBar = 2131231272;
        public static int topBarEdit = 2131231273;
        public static int topBarMenu = 2131231274;
        public static int topBarUniversal = 2131231275;
        public static int tvBilleteraSaldo = 2131231289;
        public static int tvCardAgua = 2131231290;
        public static int tvCardArriendo = 2131231291;
        public static int tvCardGastos = 2131231292;
        public static int tvCardInternet = 2131231293;
        public static int tvCardLuz = 2131231294;
        public static int tvCardMenu = 2131231295;
        public static int tvCarrosselSubtitulo = 2131231296;
        public static int tvCarrosselTitulo = 2131231297;
        public static int tvCarrosselValor = 2131231298;
        public static int tvCarrosselVencimento = 2131231299;
        public static int tvGoToLogin = 2131231300;
        public static int tvGoToSignup = 2131231301;
        public static int tvIdiomaActual = 2131231302;
        public static int tvLoginWelcome = 2131231303;
        public static int tvMainSemPagos = 2131231304;
        public static int tvNavHistorial = 2131231305;
        public static int tvNavInicio = 2131231306;
        public static int tvNavPerfil = 2131231307;
        public static int tvNomeAppToolbar = 2131231308;
        public static int tvPerfilEmail = 2131231309;
        public static int tvPerfilNombre = 2131231310;
        public static int tvPerfilPhone = 2131231311;
        public static int tvPlanType = 2131231312;
        public static int tvSemHistorial = 2131231313;
        public static int tvTituloCategoria = 2131231314;
        public static int tvTituloSuscripcion = 2131231315;
        public static int tvUltimosPagosTitle = 2131231316;
        public static int vpResumoCarrossel = 2131231331;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_categoria_detalhe = 2131427356;
        public static int activity_edit_profile = 2131427357;
        public static int activity_historial_general = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_menu_completo = 2131427361;
        public static int activity_perfil = 2131427362;
        public static int activity_signup = 2131427363;
        public static int activity_suscripcion = 2131427364;
        public static int item_carrossel_resumo = 2131427385;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int btn_anadir = 2131755046;
        public static int btn_ayuda = 2131755047;
        public static int btn_cerrar_sesion = 2131755048;
        public static int btn_editar_datos = 2131755049;
        public static int btn_eliminar_cuenta = 2131755050;
        public static int btn_idioma = 2131755051;
        public static int btn_seguridad = 2131755052;
        public static int cargando = 2131755060;
        public static int desc_billetera = 2131755084;
        public static int gcm_defaultSenderId = 2131755093;
        public static int google_api_key = 2131755094;
        public static int google_app_id = 2131755095;
        public static int google_crash_reporting_api_key = 2131755096;
        public static int google_storage_bucket = 2131755097;
        public static int nav_historial = 2131755201;
        public static int nav_inicio = 2131755202;
        public static int nav_perfil = 2131755203;
        public static int plan_gratis = 2131755209;
        public static int project_id = 2131755210;
        public static int saldo_disponible = 2131755211;
        public static int title_ajustes = 2131755219;
        public static int title_billetera = 2131755220;
        public static int title_mi_perfil = 2131755221;
        public static int title_soporte = 2131755222;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_PontoServicioHogar = 2131820664;
        public static int MenuContainerStyle = 2131820855;
        public static int MenuTextStyle = 2131820856;
        public static int Theme_PontoServicioHogar = 2131821176;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    private R() {
    }
}
