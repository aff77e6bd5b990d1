/*
 * Builds the main navigation menu that a FreeMarker template reads, as a tree of named groups
 * whose entries point at evidences, virtual evidences, plain links, nested groups and the user's
 * dashboards. The groups are registered once in a static block into a shared registry keyed by
 * upper-cased name, while the dashboard group belongs to the user whose page is being rendered and
 * is kept in a thread-local set by the constructor. Entries are lightweight holders that turn into
 * Menu objects only when getMenu is called with a MenuMethod, and those objects ask the company
 * and user context for name, image, access and link each time a template reads them. Nested groups
 * are stored by name and resolved at lookup time, so registration order between groups does not
 * matter. A MenuMethod must be constructed on the thread that renders the page before exec is
 * called, because exec and any dashboard lookup read the thread-local group installed by that
 * constructor.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.DashboardDescriptor;
import cz.talretro.api.EvidenceInfo;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.UserContext;
import cz.talretro.api.VirtualEvidenceType;
import cz.talretro.net.server.action.ActionTool;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

import static cz.talretro.api.EvidenceType.*;
import static cz.talretro.net.server.freemarker.DelegatingMenus.onlyForDanovaEvidence;
import static cz.talretro.net.server.freemarker.DelegatingMenus.onlyForUcetnictvi;
import static cz.talretro.net.server.freemarker.DelegatingMenus.queryParams;

/**
 * Each instance holds one user's context, query and translator, while the group registry, the root
 * group and the thread-local dashboard group are static and shared by every instance.
 */
public class MenuMethod implements TemplateMethodModel {

    // jednotlive sekce hlavniho menu
    public static final String MAJETEK = "majetek";
    public static final String MAJETEK_DALSI = "majetek_dalsi";
    public static final String NAKUP = "nakup";
    public static final String NAKUP_TYP = "nakup_typ";
    public static final String NAKUP_RADA = "nakup_rada";
    public static final String NASTROJE = "nastroje";
    public static final String CISELNIKY = "ciselniky";
    public static final String STANDARDNI_CISELNIKY = "std_ciselniky";
    public static final String OBCH_PARTNERI_DALSI = "obchPartneri_dalsi";
    public static final String PENIZE = "penize";
    public static final String PENIZE_DALSI = "penize_dalsi";
    public static final String PENIZE_RADA = "penize_rada";
    public static final String PENIZE_TYP = "penize_typ";
    public static final String PRODEJ = "prodej";
    public static final String PRODEJ_DALSI = "prodej_dalsi";
    public static final String PRODEJ_RADA = "prodej_rada";
    public static final String PRODEJ_TYP = "prodej_typ";
    public static final String UCETNICTVI = "ucetnictvi";
    public static final String UCETNICTVI_UCTOVANI = "ucetnictvi_uctovani";
    public static final String UCETNICTVI_VYSTUPY = "ucetnictvi_vystupy";
    public static final String UCETNICTVI_TYP = "ucetnictvi_typ";
    public static final String UCETNICTVI_RADA = "ucetnictvi_rada";
    public static final String INTRASTAT = "intrastat";
    public static final String ZBOZI = "zbozi";
    public static final String OBCH_PARTNERI = "obchPartneri";
    public static final String ZBOZI_DALSI = "zbozi_dalsi";
    public static final String ZBOZI_ATRIBUTY = "zbozi_atributy";
    public static final String ROOT = "root";
    /**
     * Never passed to add(); findRootMenu maps this name, in any letter case, to the dashboard
     * group of the calling thread instead of the shared registry.
     */
    public static final String DASHBOARD = "dashboard";


    // -----------------------------------------------------------------------------------------
    private UriInfo uriInfo;
    /**
     * May be null. MenuMenuHolder.getMenu checks for that, but the evidence, virtual-evidence,
     * link and dashboard holders call getCompanyContext on it directly, so their entries need a
     * user context.
     */
    private UserContext userContext;
    /**
     * Translates group names and link names; built from the user context and the locale handed to
     * the constructor.
     */
    private LangMenuMethod langMenuMethod;

    public MenuMethod(UserContext userContext, UriInfo uriInfo, Locale locale) {
        this.uriInfo = uriInfo;
        this.userContext = userContext;
        this.langMenuMethod = new LangMenuMethod(userContext, locale);
        // Runs after userContext is assigned, because it reads it; a later MenuMethod built on the
        // same thread replaces the group installed here.
        initMenuForDashboards();
    }

    /**
     * Zaregistruje menu {@link MenuMethod#DASHBOARD} s polozkami pro dashboardy
     * firmy aktualniho uzivatele.
     */
    private void initMenuForDashboards() {
        // Without a user context this thread's page has no dashboard group, and root's
        // menu(DASHBOARD) resolves to null.
        dashboardMenu.remove();
        if (userContext != null) {
            List<DashboardDescriptor> dashboards = userContext
                    .getCompanyContext().getDashboards();
            List<MenuHolder> holders = new ArrayList<MenuHolder>();
            if (dashboards != null) {
                for (DashboardDescriptor dashboard : dashboards) {
                    // One holder per descriptor, in the order the company context lists them,
                    // copying id, name, form id and the standard flag so later rendering does not
                    // need the descriptor.
                    holders.add(new DashboardMenuHolder(dashboard.getId(),
                            dashboard.getName(), dashboard.getFormId(), dashboard
                                    .isStandard()));
                }
            }
            // The group is kept for this thread, which renders the page, so each request sees the
            // dashboards of its own user. A null dashboards list still gives the group, just empty.
            dashboardMenu.set(new RootMenu(MenuMethod.DASHBOARD, MenuType.ROOT_UNDER,
                    "icon icon-dashboard", holders
                    .toArray(new MenuHolder[holders.size()])));
        }
    }

    /**
     * Keys are upper-cased group names. LinkedHashMap keeps insertion order, which exec hands to
     * templates as allMenus; re-adding an existing key swaps the value but keeps its first
     * position.
     */
    private static Map<String, RootMenu> rootMenus = new LinkedHashMap<String, RootMenu>();

    /**
     * The DASHBOARD group of the user whose page this thread renders, set by each MenuMethod.
     */
    private static final ThreadLocal<RootMenu> dashboardMenu = new ThreadLocal<RootMenu>();
    /**
     * Field initializers and the static block run in textual order, so rootMenus must stay
     * declared above the static block that fills it. menu(...) only stores a name that is resolved
     * at lookup time. That lets root name groups registered later, and DASHBOARD, which is each
     * thread's own.
     */
    private static RootMenu root = new RootMenu(ROOT, MenuType.ROOT, null,
            menu(OBCH_PARTNERI),
            menu(ZBOZI),
            menu(PRODEJ),
            menu(NAKUP),
            menu(PENIZE),
            menu(MAJETEK),
            menu(UCETNICTVI),
            menu(DASHBOARD));

    static {
        // Registering root itself puts it first in allMenus and lets ?menu=root select it like any
        // other group.
        add(root);

        // The address-book entry is wrapped through with(), so each request gets a copy of the
        // DelegatingMenu returned by queryParams, with the plain evidence menu as its delegate.
        add(new RootMenu(OBCH_PARTNERI, MenuType.ROOT, "icon icon-obch-partneri",
                ev(ADRESAR).with(queryParams("filter[typVztahuK]", "typVztahu.odberDodav")),
                separator(),
                ev(ADR_KONTAKT),
                ev(ADR_UDALOST),
                ev(SMLOUVA),
                ev(DODAVATELSKA_SMLOUVA),
                menu(OBCH_PARTNERI_DALSI)
        ));

        // MenuType is only stored here and exposed through getMenuType; how SUB, SUB_UNDER, ROOT
        // and ROOT_UNDER differ on screen is decided by whatever reads it.
        add(new RootMenu(OBCH_PARTNERI_DALSI, MenuType.SUB, /* icon */ null,
                ev(SKUPINA_FIREM),
                ev(TYP_AKTIVITY),
                ev(TYP_NAKLADU),
                ev(TYP_SMLOUVY),
                ev(DODAVATELSKY_TYP_SMLOUVY)
        ));

        // Each name given to menu() has to be registered somewhere in this block, because MenuMenu
        // reads the resolved group's fields without a null check.
        add(new RootMenu(ZBOZI, MenuType.ROOT, "icon icon-zbozi",
                ev(CENIK),
                ev(SKLADOVY_POHYB),
                ev(SKLADOVA_KARTA),
                menu(ZBOZI_DALSI),
                menu(ZBOZI_ATRIBUTY)
        ));

        add(new RootMenu(ZBOZI_DALSI, MenuType.SUB_UNDER, /* icon */ null,
                ev(SKUPINA_ZBOZI),
                ev(CENIKOVA_SKUPINA),
                ev(CENOVA_UROVEN),
                ev(SKLAD),
                ev(SKLADOVY_POHYB_TYP),
                ev(SKLADOVY_POHYB_RADA),
                ev(REZERVACE),
                ev(MAPOVANI_SKLADU),
                ev(STAV_CENIKU),
                ev(UMISTENI_VE_SKLADU)
        ));

        add(new RootMenu(ZBOZI_ATRIBUTY, MenuType.SUB_UNDER, /* icon */ null,
                ev(TYP_ATRIBUTU),
                ev(SKUPINA_ATRIBUTU)
        ));

        // separator() entries produce no Menu at all, so MenuMenu.getIsEnabled skips them when it
        // scans this group.
        add(new RootMenu(PRODEJ, MenuType.ROOT, "icon icon-prodej",
                ev(FAKTURA_OUT),
                ev(PRODEJKA),
                ev(OBJEDNAVKA_IN),
                ev(NABIDKA_OUT),
                ev(POPTAVKA_IN),
                separator(),
                menu(PRODEJ_DALSI),
                menu(PRODEJ_TYP),
                menu(PRODEJ_RADA)
        ));

        add(new RootMenu(PRODEJ_DALSI, MenuType.SUB_UNDER, null,
                ev(ZAKAZKA),
                ev(STAV_ZAKAZKY),
                ev(HODNOCENI_ZAKAZKY)
        ));

        add(new RootMenu(PRODEJ_RADA, MenuType.SUB_UNDER, null,
                ev(FAKTURA_OUT_RADA),
                ev(OBJEDNAVKA_IN_RADA),
                ev(NABIDKA_OUT_RADA),
                ev(POPTAVKA_IN_RADA)
        ));

        add(new RootMenu(PRODEJ_TYP, MenuType.SUB_UNDER, null,
                ev(TYP_ZAKAZKY),
                ev(FAKTURA_OUT_TYP),
                ev(OBJEDNAVKA_IN_TYP),
                ev(NABIDKA_OUT_TYP),
                ev(POPTAVKA_IN_TYP)
        ));

        add(new RootMenu(NAKUP, MenuType.ROOT, "icon icon-nakup",
                ev(FAKTURA_IN),
                ev(OBJEDNAVKA_OUT),
                ev(NABIDKA_IN),
                ev(POPTAVKA_OUT),
                separator(),
                menu(NAKUP_TYP),
                menu(NAKUP_RADA)
        ));

        add(new RootMenu(NAKUP_RADA, MenuType.SUB_UNDER, null,
                ev(FAKTURA_IN_RADA),
                ev(OBJEDNAVKA_OUT_RADA),
                ev(NABIDKA_IN_RADA),
                ev(POPTAVKA_OUT_RADA)
        ));


        add(new RootMenu(NAKUP_TYP, MenuType.SUB_UNDER, null,
                ev(FAKTURA_IN_TYP),
                ev(OBJEDNAVKA_OUT_TYP),
                ev(NABIDKA_IN_TYP),
                ev(POPTAVKA_OUT_TYP)
        ));


        add(new RootMenu(PENIZE, MenuType.ROOT, "icon icon-penize",
                ev(POKLADNI_POHYB),
                ev(BANKA),
                separator(),
                menu(PENIZE_DALSI),
                menu(PENIZE_TYP),
                menu(PENIZE_RADA)
        ));

        // The two vev entries count as enabled whenever the company context returns info for them,
        // unlike ev entries, which ask canAccessEvidence.
        add(new RootMenu(PENIZE_DALSI, MenuType.SUB_UNDER, /* icon */ null,
                vev(VirtualEvidenceType.POKLADNI_KNIHA),
                vev(VirtualEvidenceType.BANKOVNI_KNIHA),
                ev(POKLADNA),
                ev(BANKOVNI_UCET)
        ));

        add(new RootMenu(PENIZE_TYP, MenuType.SUB_UNDER, /* icon */ null,
                ev(POKLADNI_POHYB_TYP),
                ev(BANKA_TYP)
        ));

        add(new RootMenu(PENIZE_RADA, MenuType.SUB_UNDER, /* icon */ null,
                ev(POKLADNI_POHYB_RADA),
                ev(BANKA_RADA)
        ));

        // EvidenceType.MAJETEK is qualified because inside this class the simple name MAJETEK
        // means the String field, which shadows the static import.
        add(new RootMenu(MAJETEK, MenuType.ROOT_UNDER, "icon icon-majetek",
                ev(EvidenceType.MAJETEK),
                ev(LEASING),
                separator(),
                menu(MAJETEK_DALSI)
        ));


        add(new RootMenu(MAJETEK_DALSI, MenuType.SUB_UNDER, /* icon */ null,
                ev(MAJETEK_TYP),
                ev(LEASING_TYP),
                ev(ODPISOVE_SKUPINY),
                ev(UMISTENI)
        ));

        add(new RootMenu(UCETNICTVI, MenuType.ROOT_UNDER, "icon icon-ucetnictvi",
                ev(INTERNI_DOKLAD),
                ev(POHLEDAVKA),
                ev(ZAVAZEK),
                ev(UPLATNENI_DANE_POHL),
                ev(UPLATNENI_DANE_ZAV),
                separator(),
                menu(UCETNICTVI_UCTOVANI),
                menu(UCETNICTVI_VYSTUPY),
                menu(UCETNICTVI_RADA),
                menu(UCETNICTVI_TYP)
        ));


        add(new RootMenu(UCETNICTVI_UCTOVANI, MenuType.SUB_UNDER, /* icon */ null,
                ev(UCET),
                ev(PREDPIS_ZAUCTOVANI),
                ev(UCETNI_OBDOBI)
        ));

        // The last two entries are wrapped in DelegatingMenu instances from DelegatingMenus;
        // with() copies them per request and points each copy at the evidence menu built for that
        // call.
        add(new RootMenu(UCETNICTVI_VYSTUPY, MenuType.SUB_UNDER, /* icon */ null,
                vev(VirtualEvidenceType.PRIZNANI_DPH),
                vev(VirtualEvidenceType.KONTROLNI_HLASENI),
                ev(UCETNI_DENIK).with(onlyForUcetnictvi()),
                ev(DAN_EVID).with(onlyForDanovaEvidence())
        ));

        add(new RootMenu(UCETNICTVI_TYP, MenuType.SUB_UNDER, /* icon */ null,
                ev(INTERNI_DOKLAD_TYP),
                ev(POHLEDAVKA_TYP),
                ev(ZAVAZEK_TYP),
                ev(UPLATNENI_DANE_POHL_TYP),
                ev(UPLATNENI_DANE_ZAV_TYP)
        ));

        add(new RootMenu(UCETNICTVI_RADA, MenuType.SUB_UNDER, /* icon */ null,
                ev(INTERNI_DOKLAD_RADA),
                ev(POHLEDAVKA_RADA),
                ev(ZAVAZEK_RADA)
        ));

        // The tools group is not listed in root, so it is reached through allMenus or
        // ?menu=nastroje; it reuses UCETNICTVI_UCTOVANI, so that one RootMenu instance appears
        // under two parents.
        add(new RootMenu(NASTROJE, MenuType.ROOT_UNDER, "icon icon-nastroje",
                link("company.settings", "nastaveni"),
                link("company.backup", "zaloha"),
                ev(UZIVATELE),
                ev(EET_KOMUNIKACE),
                ev(CERTIFIKAT_EET),
                separator(),
                menu(UCETNICTVI_UCTOVANI),
                menu(CISELNIKY),
                menu(STANDARDNI_CISELNIKY)
        ));

        add(new RootMenu(STANDARDNI_CISELNIKY, MenuType.SUB, /* icon */ null,
                ev(SAZBA_DPH),
                ev(STAT),
                ev(MENA),
                ev(PENEZNI_USTAV),
                ev(PSC),
                ev(UCETNI_OSNOVA),
                ev(CLENENI_DPH),
                ev(CLEN_KON_VYK_DPH),
                ev(KONST_SYM),
                menu(INTRASTAT)
        ));

        add(new RootMenu(CISELNIKY, MenuType.SUB, /* icon */ null,
                ev(ROLE),
                ev(STREDISKO),
                ev(CINNOST),
                ev(KURZ),
                ev(KURZ_PRO_CENOTVORBU),
                ev(KURZ_PRO_PRECENENI),
                ev(MERNA_JEDNOTKA),
                ev(FORMA_UHRADY),
                ev(FORMA_DOPRAVY),
                ev(STITEK),
                ev(TEXT),
                ev(STAV_SMLOUVY),
                ev(STAV_OBCHODNIHO_DOKLADU)
        ));

        // Registered after STANDARDNI_CISELNIKY, which already names it; that works because
        // menu(INTRASTAT) is resolved only at lookup time.
        add(new RootMenu(INTRASTAT, MenuType.SUB, /* icon */ null,
                ev(INTRASTAT_DODACI_PODMINKY),
                ev(INTRASTAT_DRUH_DOPRAVY),
                ev(INTRASTAT_KRAJ_URCENI),
                ev(INTRASTAT_KURZ),
                ev(INTRASTAT_KOD_NOMENKLATURY),
                ev(INTRASTAT_MERNA_JEDNOTKA),
                ev(INTRASTAT_OBCHODNI_TRANSAKCE),
                ev(INTRASTAT_ZVLASTNI_POHYB)
        ));
    }

    public static void add(RootMenu rootMenu) {
        // A group added under a name that differs only in letter case from an existing one
        // replaces it, since both map to the same upper-cased key.
        rootMenus.put(rootMenu.getGroupName().toUpperCase(), rootMenu);
    }

    public static MenuHolder ev(final EvidenceType evidenceType) {
        // Creates a new holder on each call; the Menu it produces looks up name, image and access
        // lazily, per user.
        return new EvidenceTypeMenuHolder(evidenceType);
    }

    public static MenuHolder vev(final VirtualEvidenceType evidenceType) {
        return new VirtualEvidenceTypeMenuHolder(evidenceType);
    }

    /**
     * Stores just the group name; findRootMenu resolves it when the entry is rendered, so a group
     * may be named before it is added.
     */
    public static MenuHolder menu(final String menu) {
        return new MenuMenuHolder(menu);
    }

    public static MenuHolder separator() {
        // Carries no data; its getMenu returns null, which is how scanners tell it apart.
        return new SeparatorMenuHolder();
    }

    public static MenuHolder link(final String name, final String href) {
        // name serves as both the translation key and the entry id, and href gets a leading slash
        // in LinkMenu, so link("company.settings", "nastaveni") links to "/nastaveni".
        return new LinkMenuHolder(name, href);
    }

    // -----------------------------------------------------------------------------------------

    public static abstract class MenuHolder {
        /**
         * Builds a view bound to the given request's MenuMethod. Separators return null, and a
         * group holder returns null when there is no MenuMethod or user context, so callers must
         * allow null.
         */
        public abstract Menu getMenu(MenuMethod menu);

        /**
         * Evidence, virtual-evidence, link and separator holders return null; a group holder
         * returns its named group, and a dashboard holder returns the whole dashboard group of the
         * current thread.
         */
        public abstract RootMenu getRootMenu();

        /**
         * Each getMenu returns its own copy of the delegatingMenu passed in, pointed at the menu of
         * that call, so concurrent requests never share one. getRootMenu passes straight through,
         * so wrapping never changes how a group is resolved.
         */
        public final MenuHolder with(final DelegatingMenu delegatingMenu) {
            // Captured because inside the anonymous class below, this would mean the wrapper
            // rather than the wrapped holder.
            final MenuHolder original = this;
            return new MenuHolder() {
                public Menu getMenu(MenuMethod menu) {
                    Menu originalMenu = original.getMenu(menu);
                    DelegatingMenu requestMenu = delegatingMenu.copy();
                    // The delegate is set on the fresh copy only; the prototype passed to with()
                    // keeps whatever delegate it was created with.
                    requestMenu.setDelegate(originalMenu);
                    return requestMenu;
                }

                public RootMenu getRootMenu() {
                    return original.getRootMenu();
                }
            };
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class EvidenceTypeMenuHolder extends MenuHolder {
        private EvidenceType evidenceType;

        public EvidenceTypeMenuHolder(EvidenceType evidenceType) {
            this.evidenceType = evidenceType;
        }

        public EvidenceType getEvidenceType() {
            return evidenceType;
        }

        public RootMenu getRootMenu() {
            return null;
        }

        /**
         * Constant flag, true for every instance, that a template can read to tell evidence
         * holders apart from the other holder kinds.
         */
        public boolean getIsStandardEvidence() {
            return true;
        }

        public Menu getMenu(MenuMethod menu) {
            // The company context is fetched from the user context at this point; the resulting
            // menu then queries it again on each getter call.
            return new EvidenceTypeMenu(this, menu.userContext.getCompanyContext(), menu.userContext, menu.langMenuMethod, menu);
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class VirtualEvidenceTypeMenuHolder extends MenuHolder {
        private VirtualEvidenceType evidenceType;

        public VirtualEvidenceTypeMenuHolder(VirtualEvidenceType evidenceType) {
            this.evidenceType = evidenceType;
        }

        public VirtualEvidenceType getEvidenceType() {
            return evidenceType;
        }

        public RootMenu getRootMenu() {
            return null;
        }

        /**
         * Constant flag, true for every instance, marking virtual-evidence holders for a template.
         */
        public boolean getIsVirtualEvidence() {
            return true;
        }

        public Menu getMenu(MenuMethod menu) {
            return new VirtualEvidenceTypeMenu(this, menu.userContext.getCompanyContext(), menu.userContext, menu.langMenuMethod, menu);
        }

    }

    // -----------------------------------------------------------------------------------------

    public static class LinkMenuHolder extends MenuHolder {
        private String name;
        private String href;

        public LinkMenuHolder(String name, String href) {
            this.name = name;
            this.href = href;
        }

        public String getHref() {
            return href;
        }

        public String getName() {
            return name;
        }

        public RootMenu getRootMenu() {
            return null;
        }

        public Menu getMenu(MenuMethod menu) {
            return new LinkMenu(this, menu.userContext.getCompanyContext(), menu.userContext, menu.langMenuMethod, menu);
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class MenuMenuHolder extends MenuHolder {
        private String menu;

        public MenuMenuHolder(String menu) {
            this.menu = menu;
        }

        public RootMenu getRootMenu() {
            // Returns null for a name that was never registered.
            return findRootMenu(menu);
        }

        public Menu getMenu(MenuMethod menu) {
            // Without a request or user there is nothing to check access against, so the entry is
            // dropped and MenuMenu.getIsEnabled skips it.
            if (menu == null || menu.userContext == null)
                return null;

            return new MenuMenu(this, menu.userContext.getCompanyContext(), menu.userContext, menu.langMenuMethod, menu);
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class DashboardMenuHolder extends MenuHolder {
        /**
         * id feeds the link and entry id, while formId is what the access check in DashboardMenu
         * uses.
         */
        private int id;
        private String name;
        private int formId;
        private boolean isStandard;

        public DashboardMenuHolder(int id, String name, int formId,
                                   boolean isStandard) {
            this.id = id;
            this.name = name;
            this.formId = formId;
            this.isStandard = isStandard;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getFormId() {
            return formId;
        }

        public boolean isStandard() {
            return isStandard;
        }

        @Override
        public RootMenu getRootMenu() {
            // Every dashboard holder on a thread returns the same group, the one installed by the
            // latest MenuMethod constructed on that thread.
            return dashboardMenu.get();
        }

        @Override
        public Menu getMenu(MenuMethod menu) {
            return new DashboardMenu(this, menu.userContext.getCompanyContext(),
                    menu.userContext, menu.langMenuMethod, menu);
        }

    }

    // -----------------------------------------------------------------------------------------

    public static class SeparatorMenuHolder extends MenuHolder {
        public RootMenu getRootMenu() {
            return null;
        }

        public Menu getMenu(MenuMethod menu) {
            // Callers of getMenu must check for null; MenuMenu.getIsEnabled does.
            return null;
        }
    }

    // -----------------------------------------------------------------------------------------

    public static abstract class Menu<T extends MenuHolder> {
        private T holder;
        private CompanyContext companyContext;
        private UserContext userContext;
        /**
         * Subclasses use langMenuMethod to translate names, and MenuMenu uses menuMethod to build
         * its children for the same request when computing getIsEnabled.
         */
        protected LangMenuMethod langMenuMethod;
        protected MenuMethod menuMethod;


        public Menu(T holder, CompanyContext companyContext,
                    UserContext userContext, LangMenuMethod langMenuMethod,
                    MenuMethod menuMethod) {
            this.holder = holder;
            this.companyContext = companyContext;
            this.userContext = userContext;
            this.langMenuMethod = langMenuMethod;
            this.menuMethod = menuMethod;
        }

        public CompanyContext getCompanyContext() {
            return companyContext;
        }

        public T getHolder() {
            return holder;
        }

        public UserContext getUserContext() {
            return userContext;
        }

        public abstract String getImage();

        public abstract String getLink();

        public abstract String getName();

        public abstract String getDescription();

        /**
         * Tells a template which kind of entry this is: LINK, EVIDENCE or MENU.
         */
        public abstract MenuVariant getType();

        public abstract String getId();

        /**
         * For entries that contain a nested group this is derived from the group's children; for
         * the others it comes from the company context or is constant.
         */
        public abstract boolean getIsEnabled();

    }

    // -----------------------------------------------------------------------------------------

    public static class DelegatingMenu extends Menu implements Cloneable {
        /**
         * Null until setDelegate; every getter below forwards to it, so a DelegatingMenu has to
         * receive a delegate before a template reads it.
         */
        private Menu delegate;

        public DelegatingMenu() {
            // All fields of the base class stay null because each getter is overridden to forward
            // to the delegate.
            super(null, null, null, null, null);
        }

        public void setDelegate(Menu delegate) {
            this.delegate = delegate;
        }

        /**
         * A copy of this menu (of its subclass, with what it was made with) for one request.
         */
        DelegatingMenu copy() {
            try {
                // Object.clone gives a shallow field-by-field copy of the runtime subclass,
                // keeping whatever that subclass was configured with.
                return (DelegatingMenu) clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen while this class implements Cloneable, which every subclass
                // inherits; the catch exists only because clone declares the checked exception.
                throw new IllegalStateException(e);
            }
        }

        public CompanyContext getCompanyContext() {
            return delegate.getCompanyContext();
        }

        @Override
        public MenuHolder getHolder() {
            // Returns the wrapped menu's holder, not the anonymous wrapper made by with(), so a
            // template sees the evidence holder underneath.
            return delegate.getHolder();
        }

        public UserContext getUserContext() {
            return delegate.getUserContext();
        }

        public String getImage() {
            return delegate.getImage();
        }

        public String getLink() {
            return delegate.getLink();
        }

        public String getName() {
            return delegate.getName();
        }

        public String getDescription() {
            return delegate.getDescription();
        }

        public MenuVariant getType() {
            return delegate.getType();
        }

        public String getId() {
            return delegate.getId();
        }

        public boolean getIsEnabled() {
            return delegate.getIsEnabled();
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class EvidenceTypeMenu extends Menu<EvidenceTypeMenuHolder> {
        public EvidenceTypeMenu(EvidenceTypeMenuHolder holder, CompanyContext companyContext, UserContext userContext, LangMenuMethod langMenuMethod, MenuMethod menuMethod) {
            super(holder, companyContext, userContext, langMenuMethod, menuMethod);
        }

        /**
         * Asked anew on every call, so getDescription, getImage and getName each make their own
         * company-context lookup and nothing is cached between reads.
         */
        private EvidenceInfo getEvidenceInfo() {
            return getCompanyContext().getInfoForEvidence(getUserContext(), getHolder().getEvidenceType());
        }

        public EvidenceType getEvidenceType() {
            return getHolder().getEvidenceType();
        }

        public String getDescription() {
            // A missing description is turned into "" so templates can print it without a null
            // check.
            String d = getEvidenceInfo().getDescription();
            if (d == null) {
                d = "";
            }
            return d;
        }

        public String getImage() {
            return getEvidenceInfo().getImage();
        }

        public String getLink() {
            // Path of the evidence behind a leading slash; with a path "cenik", the link would be
            // "/cenik".
            return "/" + getEvidenceType().getPath();
        }

        public String getName() {
            return getEvidenceInfo().getName();
        }

        public MenuVariant getType() {
            return MenuVariant.EVIDENCE;
        }

        public String getId() {
            // The enum constant name is the id, so ev(CENIK) gets the id "CENIK".
            return getEvidenceType().name();
        }

        public boolean getIsEnabled() {
            // Access is decided per user by the company context, independently of the name and
            // image lookups above.
            return getCompanyContext().canAccessEvidence(getUserContext(), getEvidenceType());
        }

    }

    // -----------------------------------------------------------------------------------------

    public static class VirtualEvidenceTypeMenu extends Menu<VirtualEvidenceTypeMenuHolder> {
        public VirtualEvidenceTypeMenu(VirtualEvidenceTypeMenuHolder holder, CompanyContext companyContext, UserContext userContext, LangMenuMethod langMenuMethod, MenuMethod menuMethod) {
            super(holder, companyContext, userContext, langMenuMethod, menuMethod);
        }

        private EvidenceInfo getEvidenceInfo() {
            return getCompanyContext().getInfoForVirtualEvidence(getUserContext(), getHolder().getEvidenceType());
        }

        public VirtualEvidenceType getEvidenceType() {
            return getHolder().getEvidenceType();
        }

        public String getDescription() {
            String d = getEvidenceInfo().getDescription();
            if (d == null) {
                d = "";
            }
            return d;
        }

        public String getImage() {
            // Virtual evidences never report an image here, unlike ordinary evidences.
            return null;
        }

        public String getLink() {
            return "/" + getEvidenceType().getPath();
        }

        public String getName() {
            return getEvidenceInfo().getName();
        }

        public MenuVariant getType() {
            return MenuVariant.EVIDENCE;
        }

        public String getId() {
            return getEvidenceType().name();
        }

        public boolean getIsEnabled() {
            // Enabled exactly when the company context returns info for this user; that same info
            // supplies the name and description.
            return getEvidenceInfo() != null;
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class LinkMenu extends Menu<LinkMenuHolder> {
        public LinkMenu(LinkMenuHolder holder, CompanyContext companyContext, UserContext userContext, LangMenuMethod langMenuMethod, MenuMethod menuMethod) {
            super(holder, companyContext, userContext, langMenuMethod, menuMethod);
        }

        public String getDescription() {
            return "";
        }

        public String getImage() {
            return null;
        }

        public String getLink() {
            return "/" + getHolder().getHref();
        }

        public String getName() {
            // The holder name, for example "company.settings", is looked up in the "formsInfo"
            // group and also passed as the last argument of translate.
            return langMenuMethod.translate("formsInfo", getHolder().getName(), getHolder().getName());
        }

        public MenuVariant getType() {
            return MenuVariant.LINK;
        }

        public String getId() {
            return getHolder().getName();
        }

        public boolean getIsEnabled() {
            return true;
        }
    }

    // -----------------------------------------------------------------------------------------


    public static class DashboardMenu extends Menu<DashboardMenuHolder> {
        public DashboardMenu(DashboardMenuHolder holder,
                             CompanyContext companyContext, UserContext userContext,
                             LangMenuMethod langMenuMethod, MenuMethod menuMethod) {
            super(holder, companyContext, userContext, langMenuMethod, menuMethod);
        }

        @Override
        public String getImage() {
            // Standard dashboards and user-made ones get different icons, chosen by the flag
            // copied from the descriptor.
            return getHolder().isStandard() ? "icon icon-dashboard" : "icon icon-dashboard-vlastni";
        }

        @Override
        public String getLink() {
            // Built from the id, so a dashboard with id 7 links to "/dashboard-panel/7".
            return "/dashboard-panel/" + getId();
        }

        @Override
        public String getName() {
            return getHolder().getName();
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public MenuVariant getType() {
            // Dashboards share the EVIDENCE variant with evidence entries rather than having a
            // variant of their own.
            return MenuVariant.EVIDENCE;
        }

        @Override
        public String getId() {
            // Concatenating with "" turns the int id into its decimal text, e.g. 7 becomes "7".
            return "" + getHolder().getId();
        }

        @Override
        public boolean getIsEnabled() {
            // Access is checked by form id, not by dashboard id, so dashboards sharing a form
            // share the result.
            return getCompanyContext().canAccessDashboard(getUserContext(),
                    getHolder().getFormId());
        }
    }

    // -----------------------------------------------------------------------------------------

    public static class MenuMenu extends Menu<MenuMenuHolder> {
        public MenuMenu(MenuMenuHolder holder, CompanyContext companyContext, UserContext userContext, LangMenuMethod langMenuMethod, MenuMethod menuMethod) {
            super(holder, companyContext, userContext, langMenuMethod, menuMethod);
        }

        public String getDescription() {
            return "";
        }

        public String getImage() {
            // The group is resolved again on each call; groups registered with a null icon give a
            // null image here.
            return getHolder().getRootMenu().getImage();
        }

        public String getLink() {
            // Gives e.g. "?menu=zbozi_dalsi"; getSelectedMenu later upper-cases that value back to
            // the registry key "ZBOZI_DALSI".
            return "?menu=" + getHolder().getRootMenu().getGroupName();
        }

        public String getName() {
            // The group name is the translation key and is also passed as the last argument to
            // translate.
            String groupName = getHolder().getRootMenu().getGroupName();
            return langMenuMethod.translate("formsInfo", groupName, groupName);
        }

        public MenuVariant getType() {
            return MenuVariant.MENU;
        }

        public String getId() {
            return getHolder().getRootMenu().getGroupName();
        }

        public boolean getIsEnabled() {
            // A group is enabled when any child is, checked in order and stopping at the first
            // hit; nested groups recurse, so ZBOZI is enabled if, for example, TYP_ATRIBUTU under
            // ZBOZI_ATRIBUTY is accessible. An empty group gives false, and the registered groups
            // form no cycle, which this recursion needs in order to end.
            for (MenuHolder menu : getHolder().getRootMenu().getSubMenus()) {
                Menu mm = menu.getMenu(menuMethod);

                // Separators and group holders without a user context give null and do not count.
                if (mm != null && mm.getIsEnabled()) {
                    return true;
                }
            }

            return false;
        }

    }

    // -----------------------------------------------------------------------------------------

    public static enum MenuVariant {LINK, EVIDENCE, MENU}

    // -----------------------------------------------------------------------------------------

    public static enum MenuType {
        ROOT,
        ROOT_UNDER,
        SUB,
        SUB_UNDER
    }

    // -----------------------------------------------------------------------------------------

    public static class RootMenu {
        private String groupName;
        private String image;
        private MenuType menuType;
        private List<MenuHolder> subMenus;

        public RootMenu(String groupName, MenuType menuType, String image, MenuHolder... subMenus) {
            this.groupName = groupName;
            this.image = image;
            this.menuType = menuType;
            // Arrays.asList gives a fixed-size list backed by the varargs array; an explicit null
            // array becomes an empty list, and calling with no entries gives an empty array and so
            // an empty list too.
            this.subMenus = subMenus != null ? Arrays.asList(subMenus) : Collections.<MenuHolder>emptyList();
        }

        public String getGroupName() {
            return groupName;
        }

        public String getImage() {
            return image;
        }

        public List<MenuHolder> getSubMenus() {
            return subMenus;
        }

        public MenuType getMenuType() {
            return menuType;
        }
    }


    private RootMenu getSelectedMenu() {
        // Reads the "menu" query parameter; a missing or empty value selects nothing, and an
        // unknown name also ends up as null through findRootMenu.
        String menu = ActionTool.getStringFromQuery(uriInfo, "menu");
        if (menu != null && !menu.isEmpty()) {
            return findRootMenu(menu);
        }
        return null;
    }

    /**
     * A registered group, or this thread's dashboard group. The name is upper-cased to match the
     * keys written by add().
     */
    private static RootMenu findRootMenu(String name) {
        // Matching add(), so "?menu=zbozi" and "?menu=ZBOZI" both find the same group.
        String key = name.toUpperCase();
        // The dashboard name goes to the thread-local group, which is null if this thread's
        // MenuMethod had no user context.
        return key.equals(DASHBOARD.toUpperCase()) ? dashboardMenu.get() : rootMenus.get(key);
    }


    /**
     * The arguments are ignored. allMenus holds the registered groups in registration order, then
     * this thread's dashboard group, and selectedMenu may be null.
     */
    public Object exec(List arguments) throws TemplateModelException {
        // A new map is built on each call, so one template's changes to it cannot reach another.
        Map<String, Object> args = new HashMap<String, Object>();
        // Copying into a new list lets the dashboard group be appended without touching the shared
        // registry.
        List<RootMenu> allMenus = new ArrayList<RootMenu>(rootMenus.values());
        // Appended last, and only when the constructor installed a dashboard group on this thread.
        if (dashboardMenu.get() != null) {
            allMenus.add(dashboardMenu.get());
        }
        args.put("allMenus", allMenus);
        args.put("root", root);
        // Null when no known group is named in the query, so templates must allow it to be
        // missing.
        args.put("selectedMenu", getSelectedMenu());
        return args;
    }
}
