package cz.talretro.net.server.services;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.mail.ServerMailer;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.CompanyGroupMigrationResponse;
import cz.talretro.vo.CompanyGroupMigrationResponse.MigrationError;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.mail.internet.MimeUtility;
import javax.ws.rs.core.SecurityContext;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyGroupMigrationImportHelper extends CompanyGroupMigrationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CompanyGroupMigrationImportHelper.class);

    /**
     * Plán migrace uživatelů pro všechny skupiny
     */
    private static class UserMigrationPlan {
        /**
         * Keys are lowercased group names. Insertion order follows the order of the users
         * examined.
         */
        private final Map<String, List<UserInfo>> usersByGroupName = new LinkedHashMap<>();
        /**
         * Counts only users added as normal users. Groups without any have no entry and read as 0.
         */
        private final Map<String, Integer> normalUsersPerGroupName = new LinkedHashMap<>();

        void addUserMove(UserInfo userInfo, String groupName, boolean isNormalUser) {
            // Lookups lowercase the same way, so a name matches regardless of its case.
            String normalizedGroupName = groupName.toLowerCase();
            usersByGroupName.computeIfAbsent(normalizedGroupName, k -> new ArrayList<>()).add(userInfo);
            if (isNormalUser) {
                normalUsersPerGroupName.merge(normalizedGroupName, 1, Integer::sum);
            }
        }

        List<UserInfo> getUsersForGroup(String groupName) {
            // An unknown group yields a new empty list that is not stored in the map.
            return usersByGroupName.getOrDefault(groupName.toLowerCase(), new ArrayList<>());
        }

        int getNormalUserCountForGroup(String groupName) {
            return normalUsersPerGroupName.getOrDefault(groupName.toLowerCase(), 0);
        }
    }

    /**
     * Klient (skupina firem s jednou licencí)
     */
    private static class Client {
        private final String name;
        private final List<Company> companies;
        private final LicenseVariant variant;
        private final String email;
        private final String ic;
        /**
         * Null until the processing loop assigns the existing or newly created group.
         */
        private OpaqueId groupId;

        Client(String name, List<Company> companies, LicenseVariant variant, String email, String ic) {
            this.name = name;
            this.companies = companies;
            this.variant = variant;
            this.email = email;
            this.ic = ic;
        }

        String getName() {
            return name;
        }

        List<Company> getCompanies() {
            return companies;
        }

        LicenseVariant getVariant() {
            return variant;
        }

        String getEmail() {
            return email;
        }

        String getIc() {
            return ic;
        }

        OpaqueId getGroupId() {
            return groupId;
        }

        void setGroupId(OpaqueId groupId) {
            this.groupId = groupId;
        }

        Company getFirstCompany() {
            // Null only for an empty company list, which buildClients never produces.
            return companies.isEmpty() ? null : companies.get(0);
        }
    }

    public CompanyGroupMigrationImportHelper(BundleAccessor bundleAccessor, Locale locale) {
        super(bundleAccessor, locale);
    }

    /**
     * Hlavní vstupní bod pro import Excel souboru s daty pro migraci firem do skupin
     *
     * @param excelData         vstupní stream s Excel souborem
     * @param securityContext   bezpečnostní kontext požadavku
     * @return výsledek migrace obsahující úspěch/chyby a statistiky
     */
    public CompanyGroupMigrationResponse importCompaniesMigrationExcel(InputStream excelData, SecurityContext securityContext) {
        // Krok 1: Kontrola oprávnění na začátku
        TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
        CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();

        // Ověření oprávnění (včetně licence)
        checkImportAuthorization(user, csDatabase);

        // Krok 2: Parsování Excel souboru
        List<Company> rows;
        try {
            rows = parseExcelFile(excelData);
            // Odfiltrovat řádky bez názvu klienta
            rows = rows.stream().filter(r -> WSStringUtils.isNotBlank(r.getClientName())).collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            LOG.error("Chyba při načítání Excel souboru: {}", e.getMessage(), e);
            String message = bundleAccessor.getMessage("migrationExcelErrorFileParsingFailed", "Chyba při načítání souboru.");
            List<MigrationError> errors = new ArrayList<>();
            errors.add(new MigrationError(0, "", message));
            CompanyGroupMigrationResponse response = new CompanyGroupMigrationResponse(false, 0, 0, 0, errors);
            // An empty map is passed, so the notification reports zero companies in the default
            // group for a file that could not be read.
            return sendEmailAndReturn(response, Map.of(), csDatabase, user);
        }

        // Krok 3: Shromáždění existujících dat z databáze
        List<DatabaseInfo> allCompanies = csDatabase.findDatabaseInfos(false, null, null, user.getUserInfo());
        // Collectors.toMap without a merge function throws IllegalStateException on a duplicate
        // database name. This happens outside the try block, so it propagates to the caller.
        Map<String, DatabaseInfo> companiesByName = allCompanies.stream()
            .collect(Collectors.toMap(DatabaseInfo::getDbNazev, d -> d));

        List<GroupInfo> existingGroups = csDatabase.listGroups(user);
        // This also throws IllegalStateException if two groups share an id.
        Map<OpaqueId, GroupInfo> groupsById = existingGroups.stream()
            .collect(Collectors.toMap(GroupInfo::getId, g -> g));

        // Krok 4: Sestavení klientů (shromáždění firem podle klientů)
        List<Client> clients = buildClients(rows);

        // Krok 5: Validace všech dat (včetně existence skupin a variant)
        List<MigrationError> errors = new ArrayList<>();
        validateMigrationData(rows, clients, companiesByName, groupsById, csDatabase, user, errors);
        // Validation errors end the import before any group, license, company or user is written.
        // The accumulated errors are returned together.
        if (!errors.isEmpty()) {
            CompanyGroupMigrationResponse response = new CompanyGroupMigrationResponse(false, 0, 0, 0, errors);
            return sendEmailAndReturn(response, companiesByName, csDatabase, user);
        }

        // Krok 6: Sestavení mapování skupin a detekce skupin bez přístupu
        Map<String, String> companyToGroupMapping = buildCompanyToGroupMapping(clients);
        Set<String> noAccessGroups = findNoAccessGroups(clients);

        // Krok 7: Výpočet kam přesunout uživatele (před zpracováním licencí)
        UserMigrationPlan userMigrationPlan = calculateUserMigration(companyToGroupMapping, noAccessGroups,
            companiesByName, groupsById);

        // Krok 8: Zpracování klientů (vytváření skupin a aplikace licencí)
        int groupsCreated = 0;
        int companiesMoved = 0;
        int usersMoved = 0;

        // Writes are not rolled back. If licensing fails for a later client, the groups, companies
        // and users already handled for earlier clients stay changed, and the response reports the
        // counts reached so far.
        for (Client client : clients) {
            GroupInfo existingGroup = findExistingGroup(client.getName(), existingGroups);
            boolean groupExistedBefore = existingGroup != null;
            byte[] license = null;
            // Only groups that did not exist before get a new license. Existing groups keep
            // theirs.
            boolean needsLicense = !groupExistedBefore;

            // Vytvořit licenci pouze pokud potřeba (nová skupina)
            if (needsLicense) {
                // The seat count is the number of NORMAL users planned for this group. It is 0
                // when none are planned.
                int userCount = userMigrationPlan.getNormalUserCountForGroup(client.getName());
                license = createLicense(client, userCount, csDatabase, user, errors);
                // Pokud licence selhala, errors už obsahuje chybu, ukončit zpracování
                if (license == null && !errors.isEmpty()) {
                    CompanyGroupMigrationResponse response = new CompanyGroupMigrationResponse(
                        false, groupsCreated, companiesMoved, usersMoved, errors);
                    return sendEmailAndReturn(response, companiesByName, csDatabase, user);
                }
            }

            // Použít existující skupinu, jinak ji vytvořit
            GroupInfo groupInfo;
            if (existingGroup != null) {
                groupInfo = existingGroup;
            } else {
                // createGroup appends the new group to existingGroups, so a later lookup by the
                // same name finds it instead of creating another.
                groupInfo = createGroup(client.getName(), existingGroups, csDatabase, user);
                groupsCreated++;
            }
            // The group id must be set before the company and user moves below, because both read
            // it from the client.
            client.setGroupId(groupInfo.getId());

            // Aplikovat licenci (pro nové skupiny)
            if (license != null) {
                boolean success = applyLicenseToGroup(groupInfo, license, csDatabase, client.getFirstCompany(), errors);
                if (!success) {
                    CompanyGroupMigrationResponse response = new CompanyGroupMigrationResponse(
                        false, groupsCreated, companiesMoved, usersMoved, errors);
                    return sendEmailAndReturn(response, companiesByName, csDatabase, user);
                }
            }

            // Přesunout firmy klienta do skupiny
            int movedForClient = moveCompaniesForClient(client, companiesByName, csDatabase);
            companiesMoved += movedForClient;

            // Přesunout uživatele do skupiny
            int usersMovedForClient = moveUsersForClient(client, userMigrationPlan, csDatabase);
            usersMoved += usersMovedForClient;
        }

        CompanyGroupMigrationResponse response = new CompanyGroupMigrationResponse(true, groupsCreated, companiesMoved, usersMoved);
        return sendEmailAndReturn(response, companiesByName, csDatabase, user);
    }

    /**
     * Kontroluje všechna oprávnění pro import migrace firem.
     *
     * @param user správce (aktuálně přihlášený uživatel)
     * @param csDatabase databáze centrálního serveru
     * @throws UnauthorizedException pokud uživatel nemá oprávnění
     */
    private void checkImportAuthorization(TalreTroPrincipal user, CentralServerDatabase csDatabase) {
        OpaqueId defaultGroupId = csDatabase.getDefaultGroup();
        UserInfo userInfo = user.getUserInfo();

        // Kontrola: default group + manageAll + createCompany + licenseMgmt + <account-office>
        if (!defaultGroupId.equals(userInfo.getLicenseGroup())
                || !userInfo.isManageAll()
                || !userInfo.isCreateCompany()
                || !userInfo.isLicenseMgmt()
                || !CsLicenseHelper.instance(userInfo.getLicenseGroup()).hasFeature("account-office")) {
            throw new UnauthorizedException();
        }
    }

    /**
     * Parsuje Excel soubor a extrahuje řádky pro migraci.
     *
     * @param excelData vstupní stream s Excel souborem
     * @return seznam řádků s daty pro migraci
     * @throws IOException pokud dojde k chybě při čtení souboru
     */
    private List<Company> parseExcelFile(InputStream excelData) throws IOException {
        List<Company> rows = new ArrayList<>();

        try (Workbook workbook = new XSSFWorkbook(excelData)) {
            // Only the first sheet is read. Any other sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            // Parse všechny řádky (přeskočit hlavičku)
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                // Sheet indexes are 0-based. Passing i + 1 gives the row number as shown in the
                // spreadsheet, so index 1 is reported as row 2. getRow returns null for a row that
                // was never written, and that null is passed on as is.
                Company migrationRow = Company.fromRow(row, i + 1, evaluator);
                if (!migrationRow.isEmpty()) {
                    rows.add(migrationRow);
                }
            }
        }

        return rows;
    }

    /**
     * Validuje data z Excel souboru a zjištěné chyby přidá do seznamu.
     *
     * @param rows řádky dat z Excel souboru
     * @param clients seznam klientů k validaci
     * @param companiesByName mapování názvů databází na infodata
     * @param groupsById mapování ID skupin na infodata
     * @param csDatabase databáze centrálního serveru
     * @param user správce (aktuálně přihlášený uživatel)
     * @param errors výstupní seznam chyb - předávaný zvenčí pro akumulaci více chyb
     */
    private void validateMigrationData(List<Company> rows, List<Client> clients, Map<String, DatabaseInfo> companiesByName,
                                       Map<OpaqueId, GroupInfo> groupsById, CentralServerDatabase csDatabase,
                                       TalreTroPrincipal user, List<MigrationError> errors) {
        OpaqueId defaultGroupId = csDatabase.getDefaultGroup();
        List<GroupInfo> existingGroups = csDatabase.listGroups(user);
        // On duplicate group names the first group is kept. Lookups into this map go through
        // findGroupCaseInsensitive, never through get().
        Map<String, GroupInfo> groupsByName = existingGroups.stream()
            .collect(Collectors.toMap(GroupInfo::getNazev, g -> g, (a, b) -> a));

        // Validace řádků (firmy, skupiny, varianty)
        for (Company row : rows) {
            validateDatabaseExists(row, companiesByName, errors);
            validateNonDefaultGroupCompanies(row, companiesByName, groupsById, defaultGroupId, errors);
            validateVariantFormat(row, errors);
        }

        // Validace klientů (konzistence nových i existujících klientů)
        validateNewGroupsData(clients, groupsByName, errors);
        validateExistingGroupsData(clients, groupsByName, errors);
    }

    /**
     * Validuje, že databáze existuje.
     *
     * @param row řádek z Excel souboru
     * @param companiesByName mapování názvů databází na infodata
     * @param errors výstupní seznam chyb
     */
    private void validateDatabaseExists(Company row, Map<String, DatabaseInfo> companiesByName,
                                        List<MigrationError> errors) {
        DatabaseInfo dbInfo = companiesByName.get(row.getDbName());
        // A database that is being deleted is reported as not found.
        if (dbInfo == null || dbInfo.isDeleting()) {
            String message = bundleAccessor.getMessage("migrationExcelErrorDatabaseNotFound", "Firma '%p' nebyla nalezena", row.getDbName());
            errors.add(new MigrationError(row.getRowIndex(), row.getName(), message));
        }
    }

    /**
     * Validuje, že firma v jiné než výchozí skupině je přiřazena ke klientovi stejného názvu.
     *
     * @param row řádek z Excel souboru
     * @param companiesByName mapování názvů databází na infodata
     * @param groupsById mapování ID skupin na infodata
     * @param defaultGroupId id výchozí skupiny
     * @param errors výstupní seznam chyb
     */
    private void validateNonDefaultGroupCompanies(Company row, Map<String, DatabaseInfo> companiesByName,
                                              Map<OpaqueId, GroupInfo> groupsById, OpaqueId defaultGroupId,
                                              List<MigrationError> errors) {
        DatabaseInfo dbInfo = companiesByName.get(row.getDbName());
        // A missing database is already reported by validateDatabaseExists. A company in the
        // default group may go to any client. A group not visible in groupsById is not checked.
        if (dbInfo == null || defaultGroupId.equals(dbInfo.getLicenseGroup())) {
            return;
        }
        GroupInfo currentGroup = groupsById.get(dbInfo.getLicenseGroup());
        if (currentGroup == null) {
            return;
        }
        // Case-insensitive porovnání názvů skupin
        boolean clientNameMatches = currentGroup.getNazev().equalsIgnoreCase(row.getClientName());
        if (!clientNameMatches) {
            String message = bundleAccessor.getMessage("migrationExcelErrorCompanyInDifferentGroup",
                "Firma je již u jiného klienta ('%p'), název klienta musí být prázdný nebo shodný", currentGroup.getNazev());
            errors.add(new MigrationError(row.getRowIndex(), row.getName(), message));
        }
    }

    /**
     * Validuje formát varianty licence.
     *
     * @param row řádek z Excel souboru
     * @param errors výstupní seznam chyb
     */
    private void validateVariantFormat(Company row, List<MigrationError> errors) {
        // A blank variant passes here. It is required only at client level, for new groups.
        if (WSStringUtils.isNotBlank(row.getVariant())
            && !isValidVariant(row.getVariant())) {
            String allowedValues = String.join(", ", LicenseVariant.getExcelValues());
            String message = bundleAccessor.getMessage("migrationExcelErrorInvalidVariant",
                "Neplatná varianta licence '%p'. Povolené hodnoty: %p", row.getVariant(), allowedValues);
            errors.add(new MigrationError(row.getRowIndex(), row.getName(), message));
        }
    }

    /**
     * Najde skupinu podle názvu (case-insensitive porovnání).
     *
     * @param clientName název klienta k vyhledání
     * @param groupsByName mapa názvů skupin na jejich infodata
     * @return nalezená skupina nebo null pokud neexistuje
     */
    private GroupInfo findGroupCaseInsensitive(String clientName, Map<String, GroupInfo> groupsByName) {
        for (Map.Entry<String, GroupInfo> entry : groupsByName.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(clientName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Validuje data pro nové klienty (varianta, e-mail, IČ).
     *
     * @param clients seznam klientů k validaci
     * @param groupsByName mapa existujících skupin podle názvu
     * @param errors výstupní seznam chyb
     */
    private void validateNewGroupsData(List<Client> clients, Map<String, GroupInfo> groupsByName,
                                        List<MigrationError> errors) {
        for (Client client : clients) {
            if (findGroupCaseInsensitive(client.getName(), groupsByName) != null) {
                continue; // Skupina existuje, přeskočit
            }
            validateNewGroupClientData(client, errors);
        }
    }

    /**
     * Validuje požadovaná data pro nového klienta (varianta, e-mail, IČ).
     *
     * @param client klient k validaci
     * @param errors výstupní seznam chyb
     */
    private void validateNewGroupClientData(Client client, List<MigrationError> errors) {
        // Zkontrolovat požadovaná data - varianta, e-mail a IČ musí být vyplněny alespoň v některém řádku klienta
        boolean hasVariant = client.getCompanies().stream().anyMatch(row -> WSStringUtils.isNotBlank(row.getVariant()));
        boolean hasEmail = WSStringUtils.isNotBlank(client.getEmail());
        boolean hasIc = WSStringUtils.isNotBlank(client.getIc());

        if (!hasVariant || !hasEmail || !hasIc) {
            Company firstRow = client.getFirstCompany();
            // buildClients never creates a client without rows, so firstRow is non-null. The
            // missing-data error is added once per client, on its first row.
            if (firstRow != null) {
                String message = bundleAccessor.getMessage("migrationExcelErrorNewGroupMissingData",
                    "Nový klient '%p': Alespoň jeden řádek musí mít vyplněnu variantu, IČ a e-mail", client.getName());
                errors.add(new MigrationError(firstRow.getRowIndex(),
                    firstRow.getName(), message));
            }
        }

        // Kontrola konzistence existujících hodnot (varianta, e-mail, IČ)
        LicenseVariant clientVariant = client.getVariant();
        String clientEmail = client.getEmail();
        String clientIc = client.getIc();

        for (Company row : client.getCompanies()) {
            if (clientVariant != null) {
                String clientVariantString = clientVariant.getExcelValue();
                // The variant is compared exactly against the client's Excel value. The e-mail
                // below is compared ignoring case, and the IČ is compared exactly.
                if (WSStringUtils.isNotBlank(row.getVariant()) && !row.getVariant().equals(clientVariantString)) {
                    String message = bundleAccessor.getMessage("migrationExcelErrorInconsistentVariant",
                        "Klient '%p': Neshodné varianty licence ('%p' vs '%p')", client.getName(), clientVariantString, row.getVariant());
                    errors.add(new MigrationError(row.getRowIndex(),
                        row.getName(), message));
                }
            } if (WSStringUtils.isNotBlank(row.getEmail()) && !row.getEmail().equalsIgnoreCase(clientEmail)) {
                String message = bundleAccessor.getMessage("migrationExcelErrorInconsistentEmail",
                    "Klient '%p': Neshodné kontaktní e-maily ('%p' vs '%p')", client.getName(), clientEmail, row.getEmail());
                errors.add(new MigrationError(row.getRowIndex(),
                    row.getName(), message));
            } if (WSStringUtils.isNotBlank(row.getIc()) && !row.getIc().equals(clientIc)) {
                String message = bundleAccessor.getMessage("migrationExcelErrorInconsistentIc",
                    "Klient '%p': Neshodná IČ ('%p' vs '%p')", client.getName(), clientIc, row.getIc());
                errors.add(new MigrationError(row.getRowIndex(),
                    row.getName(), message));
            }
        }
    }

    /**
     * Validuje, zda varianty licencí v Excel souboru odpovídají existujícím variantám licencí.
     * Pokud se varianty neshodují, přidá chybu.
     *
     * @param clients seznam klientů k validaci
     * @param groupsByName mapa existujících skupin podle názvu
     * @param errors výstupní seznam chyb
     */
    private void validateExistingGroupsData(List<Client> clients, Map<String, GroupInfo> groupsByName,
                                             List<MigrationError> errors) {
        for (Client client : clients) {
            GroupInfo existingGroup = findGroupCaseInsensitive(client.getName(), groupsByName);
            if (existingGroup == null) {
                continue; // Nová skupina, přeskočit
            }
            // Načíst licenci existující skupiny
            License license = loadGroupLicense(existingGroup, client.getName());
            // Groups whose license cannot be loaded, and groups on the "start-unregistered"
            // variant, are not checked for variant consistency.
            if (license == null || "start-unregistered".equals(license.getVariant())) {
                continue; // Licence nedostupná nebo Start unregistered, přeskočit
            }
            // Validovat konzistenci variant pro existující skupinu
            validateExistingGroupVariants(client, license, errors);
        }
    }

    /**
     * Načte licenci existující skupiny.
     *
     * @param group skupina, jejíž licence se má načíst
     * @param groupName název skupiny (pro logování)
     * @return načtená licence nebo null pokud není dostupná
     */
    private License loadGroupLicense(GroupInfo group, String groupName) {
        try {
            return CsLicenseHelper.loadGroupLicense(group.getId());
        } catch (VerificatorException e) {
            LOG.info("License for group '{}' was not found or could not be loaded: {}", groupName, e.getMessage());
            return null;
        }
    }

    /**
     * Validuje, zda varianty v Excel souboru odpovídají variantě existující licence.
     *
     * @param client klient k validaci
     * @param license licence existující skupiny
     * @param errors výstupní seznam chyb
     */
    private void validateExistingGroupVariants(Client client, License license, List<MigrationError> errors) {
        String licenseVariant = license.getVariant();
        for (Company row : client.getCompanies()) {
            if (WSStringUtils.isBlank(row.getVariant())) {
                continue;
            }
            // Varianta bez přístupu je vždy platná
            if (LicenseVariant.NO_ACCESS.getExcelValue().equalsIgnoreCase(row.getVariant())) {
                continue;
            }
            // Validovat varianty (case-insensitive)
            if (!row.getVariant().equalsIgnoreCase(licenseVariant)) {
                String message = bundleAccessor.getMessage("migrationExcelErrorExistingGroupVariantMismatch",
                    "Varianta licence klienta '%p' je '%p', ale v importovaném souboru je '%p'",
                    client.getName(), WSStringUtils.capitalize(licenseVariant), row.getVariant());
                errors.add(new MigrationError(row.getRowIndex(), row.getName(), message));
            }
        }
    }

    /**
     * Sestaví mapování databáze -> skupina (z Excel souboru).
     * Používá se jen pro effectiveGroupName v getFutureAccessedGroupNames.
     * Pro zjištění aktuální skupiny firmy použijeme groupsById.
     *
     * @param clients seznam klientů (sdružených podle klienta)
     * @return mapování názvů databází na názvy skupin z Excel souboru
     */
    private Map<String, String> buildCompanyToGroupMapping(List<Client> clients) {
        // A database name listed under more than one client maps to the client processed last.
        Map<String, String> companyToGroup = new LinkedHashMap<>();
        for (Client client : clients) {
            String clientName = client.getName();
            for (Company company : client.getCompanies()) {
                companyToGroup.put(company.getDbName(), clientName);
            }
        }
        return companyToGroup;
    }

    /**
     * Zjistí, které skupiny mají varianta==no-access.
     * Tyto skupiny zabraňují přesunu uživatelů.
     *
     * @param clients seznam klientů
     * @return množina názvů skupin s varianta==no-access
     */
    private Set<String> findNoAccessGroups(List<Client> clients) {
        Set<String> noAccessGroups = new HashSet<>();
        for (Client client : clients) {
            if (client.getVariant() == LicenseVariant.NO_ACCESS) {
                // Lowercased to match the lowercased group names used in the migration plan.
                noAccessGroups.add(client.getName().toLowerCase());
            }
        }
        return noAccessGroups;
    }

    /**
     * Sestaví seznam klientů z řádků dat.
     * Řádky stejného klienta jsou sdružené do jednoho klienta s jednou licencí.
     * Varianta licence je v Excel souboru identifikována po řádcích - uplatňuje se první neprázdná varianta licence.
     *
     * @param rows řádky dat
     * @return seznam klientů
     */
    private List<Client> buildClients(List<Company> rows) {
        Map<String, List<Company>> rowsByClient = new LinkedHashMap<>();
        Map<String, String> normalizedToOriginal = new LinkedHashMap<>();

        for (Company row : rows) {
            // Rows are grouped case-insensitively. The first spelling seen becomes the client name
            // and the name of any new group. For example, rows "Acme" then "ACME" form one client
            // named "Acme".
            String normalized = row.getClientName().toLowerCase();
            String originalName = normalizedToOriginal.computeIfAbsent(normalized, k -> row.getClientName());
            rowsByClient.computeIfAbsent(originalName, k -> new ArrayList<>()).add(row);
        }

        List<Client> clients = new ArrayList<>();
        for (Map.Entry<String, List<Company>> entry : rowsByClient.entrySet()) {
            String clientName = entry.getKey();
            List<Company> clientRows = entry.getValue();

            // Fold metadata: first non-blank variant, first non-blank ic/email
            LicenseVariant variant = null;
            String email = null;
            String ic = null;
            for (Company row : clientRows) {
                if (variant == null && WSStringUtils.isNotBlank(row.getVariant())) {
                    // When fromExcelValue yields null for an unparsable value, variant stays null
                    // and later rows are still examined. A valid later value can therefore become
                    // the client variant. The invalid value itself is reported by
                    // validateVariantFormat.
                    variant = LicenseVariant.fromExcelValue(row.getVariant());
                }
                if (email == null && WSStringUtils.isNotBlank(row.getEmail())) {
                    email = row.getEmail();
                }
                if (ic == null && WSStringUtils.isNotBlank(row.getIc())) {
                    ic = row.getIc();
                }
            }

            Client client = new Client(clientName, clientRows, variant, email, ic);
            clients.add(client);
        }

        return clients;
    }

    /**
     * Najde existující skupinu podle názvu klienta (case-insensitive).
     *
     * @param clientName název klienta
     * @param existingGroups seznam již existujících skupin
     * @return existující skupina nebo null pokud neexistuje
     */
    private GroupInfo findExistingGroup(String clientName, List<GroupInfo> existingGroups) {
        for (GroupInfo group : existingGroups) {
            if (group.getNazev().equalsIgnoreCase(clientName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Vytvoří novou skupinu v databázi.
     *
     * @param clientName název nové skupiny
     * @param existingGroups seznam již existujících skupin
     * @param csDatabase databáze centrálního serveru
     * @param user správce (aktuálně přihlášený uživatel)
     * @return nově vytvořená skupina
     */
    private GroupInfo createGroup(String clientName, List<GroupInfo> existingGroups,
                                   CentralServerDatabase csDatabase, TalreTroPrincipal user) {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.setNazev(clientName);

        // The caller reads groupInfo.getId() from this same instance right after this method
        // returns.
        csDatabase.createOrUpdateGroup(groupInfo, user);
        LOG.info("Created group: {}", clientName);

        // Přidat vytvořenou skupinu do seznamu existujících
        existingGroups.add(groupInfo);

        return groupInfo;
    }

    /**
     * Získá efektivní název skupiny pro firmu - z mapování pokud existuje,
     * jinak aktuální skupinu firmy (pro skupiny které zůstanou netknuté).
     */
    private String getEffectiveGroupName(DatabaseInfo company, Map<String, String> companyToGroupMapping,
                                          Map<OpaqueId, GroupInfo> groupsById) {
        // The group named in the Excel file takes precedence over the company's current group.
        String futureGroupName = companyToGroupMapping.get(company.getDbNazev());
        if (futureGroupName != null) {
            return futureGroupName;
        }
        // Firma není v mapování (skupina zůstane netknutá) - použít aktuální skupinu
        GroupInfo currentGroup = groupsById.get(company.getLicenseGroup());
        // If the company's current group is not in groupsById, the result is null and the company
        // contributes no group.
        return currentGroup != null ? currentGroup.getNazev() : null;
    }

    /**
     * Získá množinu názvů budoucích skupin firem, ke kterým má uživatel přístup (podle accessInfos).
     */
    private Set<String> getFutureAccessedGroupNames(UserInfo userInfo, Map<String, DatabaseInfo> companiesByName,
                                               Map<String, String> companyToGroupMapping,
                                               Map<OpaqueId, GroupInfo> groupsById) {
        Set<String> allAccessedGroups = new HashSet<>();
        CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        // One access-list query is made per user examined.
        List<AccessInfo> userAccessList = csDatabase.listAccessInfo(userInfo);

        // Každá firma v accessInfos -> efektivní název budoucí skupiny
        for (AccessInfo accessInfo : userAccessList) {
            DatabaseInfo company = companiesByName.get(accessInfo.getDbNazev());
            String effectiveGroupName = getEffectiveGroupName(company, companyToGroupMapping, groupsById);
            if (effectiveGroupName != null) {
                // Lowercased so that names from the file and from the database compare
                // case-insensitively.
                allAccessedGroups.add(effectiveGroupName.toLowerCase());
                LOG.debug("User '{}' has access to company '{}' in future group '{}'",
                          userInfo.getUsername(), company.getDbNazev(), effectiveGroupName);
            }
        }

        return allAccessedGroups;
    }

    /**
     * Vypočítá, kteří uživatelé se přesunou do kterých skupin.
     *
     * Pravidla:
     * 1. Správci (manageAll) se nepřesouvají
     * 2. Z přístupů uživatele k firmám se určí budoucí skupiny těchto firem
     * 3. Přesun se provede jen pokud uživatel má přístup právě k jedné skupině, která není výchozí
     *    a ve které uživatel ještě není
     * 4. Budoucí cílová skupina nesmí být skupina s variantou no-access
     *
     * @param companyToGroupMapping mapování název databáze → název budoucí skupiny z Excel
     * @param noAccessGroups množina skupin s varianta==no-access
     * @param companiesByName mapování názvů databáze na info
     * @param groupsById mapování ID skupiny na infodata
     * @return plán migrace uživatelů (název skupiny → seznam uživatelů)
     */
    private UserMigrationPlan calculateUserMigration(Map<String, String> companyToGroupMapping, Set<String> noAccessGroups,
                                                      Map<String, DatabaseInfo> companiesByName,
                                                      Map<OpaqueId, GroupInfo> groupsById) {
        UserMigrationPlan plan = new UserMigrationPlan();
        CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        OpaqueId defaultGroupId = csDatabase.getDefaultGroup();
        GroupInfo defaultGroup = groupsById.get(defaultGroupId);
        String defaultGroupName = defaultGroup.getNazev().toLowerCase();

        List<UserInfo> allUsers = csDatabase.findUserInfosInternal();
        LOG.info("CalculateUserMigration: Processing {} users, defaultGroup='{}'", allUsers.size(), defaultGroupName);

        // Projít uživatele a zjistit cílovou skupinu
        for (UserInfo userInfo : allUsers) {
            // Přeskočit správce (manageAll)
            if (userInfo.isManageAll()) continue;

            // Získat množinu budoucích skupin, ke kterým má uživatel přístup
            Set<String> allAccessedGroupNames = getFutureAccessedGroupNames(userInfo, companiesByName, companyToGroupMapping, groupsById);

            // Uživatel musí mít přístup právě k jedné skupině a ne výchozí
            if (allAccessedGroupNames.size() == 1
                && !allAccessedGroupNames.contains(defaultGroupName)) {
                String targetGroupName = allAccessedGroupNames.iterator().next();
                // Uživatel už je v cílové skupině, nic neprovádět
                GroupInfo userCurrentGroup = groupsById.get(userInfo.getLicenseGroup());
                // Users already in the target group are neither moved nor counted. Groups that do
                // not exist yet are not in groupsById, so this can match only an existing group.
                if (userCurrentGroup != null && userCurrentGroup.getNazev().toLowerCase().equals(targetGroupName)) {
                    continue;
                }
                // Skip pokud cílová skupina má varianta=no-access
                if (noAccessGroups.contains(targetGroupName.toLowerCase())) {
                    LOG.info("Skipping user '{}' - target group '{}' has no-access variant",
                             userInfo.getUsername(), targetGroupName);
                    continue;
                }
                // Only NORMAL users add to the seat count used for a new group's license. Other
                // user types are still moved.
                boolean isNormalUser = userInfo.getUserType() == NamedUserType.NORMAL;
                plan.addUserMove(userInfo, targetGroupName, isNormalUser);
                LOG.info("Planning to move user '{}' (type={}) to group '{}'",
                         userInfo.getUsername(), userInfo.getUserType(), targetGroupName);
            }
        }

        return plan;
    }

    /**
     * Přesune uživatele do odpovídající skupiny.
     * Čte plán migrace z UserMigrationPlan.
     *
     * @param client klient, jehož uživatelé se mají přesunout
     * @param plan plán migrace uživatelů
     * @param csDatabase databáze centrálního serveru
     * @return počet přesunutých uživatelů
     */
    private int moveUsersForClient(Client client, UserMigrationPlan plan, CentralServerDatabase csDatabase) {
        int movedCount = 0;
        // The plan is keyed by lowercased name and getUsersForGroup lowercases too, so users
        // planned under any spelling of the client name are found.
        List<UserInfo> usersToMove = plan.getUsersForGroup(client.getName());

        for (UserInfo userInfo : usersToMove) {
            // This updates the UserInfo instances loaded in calculateUserMigration before saving
            // them.
            userInfo.setLicenseGroup(client.getGroupId());
            csDatabase.createOrUpdateUserInternal(userInfo);
            movedCount++;
            LOG.info("User '{}' moved to group '{}'", userInfo.getUsername(), client.getName());
        }

        return movedCount;
    }

    /**
     * Ověří, zda varianta licence je platná.
     */
    private boolean isValidVariant(String variant) {
        return LicenseVariant.fromExcelValue(variant) != null;
    }

    /**
     * Vytvoří a podepíše novou licenci pro klienta v externím licenčním systému.
     *
     * @param client klient, pro něhož se vytváří licence
     * @param userCount počet uživatelů v licenci
     * @param csDatabase databáze centrálního serveru
     * @param user správce (aktuálně přihlášený uživatel)
     * @param errors výstupní seznam chyb
     * @return bajtové pole licence nebo null (při chybě přidá chybu do seznamu)
     */
    private byte[] createLicense(Client client, Integer userCount,
                                  CentralServerDatabase csDatabase, TalreTroPrincipal user,
                                  List<MigrationError> errors) {
        // In the test cloud no license is created and no error is added.
        if (Cloud.isTestCloud(user.getUserInfo())) {
            return null;
        }

        final String errorMessage = bundleAccessor.getMessage("licenseCreationError", "Chyba při vytváření licence.");
        Company rowData = client.getFirstCompany();

        try {
            CsLicenseHelper licenseHelper = CsLicenseHelper.instance(user.getUserInfo().getLicenseGroup());
            License userLicense = CsLicenseHelper.loadUserLicense(user.getUserInfo());

            // Ignorovat testovací licence v interním (non-cloud) prostředí
            if (!Cloud.isCloud() && licenseHelper.isTestingLicence(userLicense)) {
                return null;
            }
        } catch (VerificatorException e) {
            LOG.error("Error loading users license: {}", e.getMessage(), e);
            // rowData is the client's first row, which always exists for clients built by
            // buildClients.
            errors.add(new MigrationError(rowData.getRowIndex(), rowData.getName(), errorMessage));
            return null;
        }

        LicenseGroupHelper licenseGroupHelper = new LicenseGroupHelper(
                DatabaseManagerFactory.instance().getServerConfiguration(),
                null, csDatabase, null
        );

        try {
            // Vytvořit sublicenci
            HttpResponse<String> sublicenseResponse = licenseGroupHelper.callCreateSublicense(
                    client.getName(), client.getVariant().getLicenseConstant(),
                    client.getEmail(), userCount, client.getIc(), false, user
            );

            if (sublicenseResponse.statusCode() != 200) {
                LOG.error("Failed to create sublicense for client '{}': HTTP status {}, response: {}",
                        client.getName(), sublicenseResponse.statusCode(), sublicenseResponse.body());
                errors.add(new MigrationError(rowData.getRowIndex(), rowData.getName(), errorMessage));
                return null;
            }

            // A body without "licenseId", or one that is not JSON, raises JSONException. That is
            // caught below and recorded as the generic license error.
            String newLicenseId = new JSONObject(sublicenseResponse.body()).getString("licenseId");

            // Podepsat licenci
            HttpResponse<String> signedResponse = licenseGroupHelper.callSignLicense(newLicenseId, user);

            if (signedResponse.statusCode() != 200) {
                LOG.error("Failed to sign license '{}' for client '{}': HTTP status {}, response: {}",
                        newLicenseId, client.getName(), signedResponse.statusCode(), signedResponse.body());
                errors.add(new MigrationError(rowData.getRowIndex(), rowData.getName(), errorMessage));
                return null;
            }

            // The signed license is stored as the UTF-8 bytes of the response body.
            return signedResponse.body().getBytes(StandardCharsets.UTF_8);

        } catch (LocalizedBusinessException | JSONException | IOException | InterruptedException e) {
            LOG.error("Error creating license in external system for client '{}': {}", client.getName(), e.getMessage(), e);
            errors.add(new MigrationError(rowData.getRowIndex(), rowData.getName(), errorMessage));
        }
        return null;
    }

    /**
     * Aplikuje licenci na skupinu.
     * Pokud selže, přidá chybu a vrátí false.
     *
     * @param groupInfo skupina, na kterou se aplikuje licence
     * @param signedLicense bajtové pole podepsané licence
     * @param csDatabase databáze centrálního serveru
     * @param rowData řádek, ke kterému se případná chyba vztahuje
     * @param errors výstupní seznam chyb
     * @return true pokud byla licence úspěšně aplikována, jinak false
     */
    private boolean applyLicenseToGroup(GroupInfo groupInfo, byte[] signedLicense,
                                         CentralServerDatabase csDatabase,
                                         Company rowData, List<MigrationError> errors) {
        try {
            LicenseData licenseData = new LicenseData();
            licenseData.setLicense(signedLicense);
            csDatabase.changeLicense(licenseData, groupInfo.getId());
            // The group is marked for refresh only after the new license has been stored.
            CsLicenseHelper.needRefresh(groupInfo.getId());
            return true;
        } catch (Exception e) {
            LOG.error("Error applying license to group '{}': {}", groupInfo.getNazev(), e.getMessage(), e);
            String message = bundleAccessor.getMessage("licenseCreationError", "Chyba při vytváření licence.");
            errors.add(new MigrationError(rowData.getRowIndex(), rowData.getName(), message));
            return false;
        }
    }

    /**
     * Přesune firmy klienta do odpovídající skupiny.
     *
     * @param client klient, jehož firmy se mají přesunout
     * @param companiesByName mapování názvů databáze na jejich infodata
     * @param csDatabase databáze centrálního serveru
     * @return počet přesunutých firem
     */
    private int moveCompaniesForClient(Client client, Map<String, DatabaseInfo> companiesByName,
                                       CentralServerDatabase csDatabase) {
        int movedCount = 0;
        OpaqueId targetGroupId = client.getGroupId();

        for (Company row : client.getCompanies()) {
            DatabaseInfo databaseInfo = companiesByName.get(row.getDbName());

            // Přesunout pouze pokud je potřeba
            if (!targetGroupId.equals(databaseInfo.getLicenseGroup())) {
                // This mutates the shared DatabaseInfo held in companiesByName.
                // countCompaniesInDefaultGroup later reads these same objects, so the email
                // reflects the moves without a new query.
                databaseInfo.setLicenseGroup(targetGroupId);
                DatabaseInfoUpdate update = new DatabaseInfoUpdate(databaseInfo);
                // The license group is set on the update object explicitly, in addition to the
                // copied DatabaseInfo.
                update.setLicenseGroup = targetGroupId;
                csDatabase.updateDatabaseInfo(update);
                movedCount++;
                LOG.info("Company '{}' moved to group '{}'", row.getDbName(), client.getName());
            }
        }

        return movedCount;
    }

    /**
     * Načte licenci výchozí skupiny.
     *
     * @param csDatabase databáze centrálního serveru
     * @return informace o licenci
     */
    private License getDefaultLicenseInfo(CentralServerDatabase csDatabase) {
        try {
            OpaqueId defaultGroupId = csDatabase.getDefaultGroup();
            return CsLicenseHelper.loadGroupLicense(defaultGroupId);
        } catch (Exception e) {
            // A failure here propagates out of sendEmailAndReturn, so the caller gets the
            // exception instead of the response, even after changes have been made.
            throw new RuntimeException("Failed to load default license", e);
        }
    }

    /**
     * Odešle notifikační email a vrátí response.
     *
     * @param response výsledek migrace
     * @param companiesByName mapování názvů databáze na jejich infodata
     * @param csDatabase databáze centrálního serveru
     * @param user správce (aktuálně přihlášený uživatel)
     * @return response
     */
    private CompanyGroupMigrationResponse sendEmailAndReturn(CompanyGroupMigrationResponse response,
                                                              Map<String, DatabaseInfo> companiesByName,
                                                              CentralServerDatabase csDatabase,
                                                              TalreTroPrincipal user) {
        License license = getDefaultLicenseInfo(csDatabase);
        OpaqueId defaultGroupId = csDatabase.getDefaultGroup();

        // Počet firem přiřazených k default skupině
        int companiesInDefault = countCompaniesInDefaultGroup(companiesByName, defaultGroupId);

        // Počet uživatelů přiřazených k default skupině
        int usersInDefault = countUsersInDefaultGroup(csDatabase, user, defaultGroupId);

        // Odeslat notifikační email (asynchronně)
        sendMigrationNotificationEmail(user.getUserInfo(), response, license, companiesInDefault, usersInDefault);
        return response;
    }

    /**
     * Spočítá počet firem přiřazených k výchozí skupině.
     */
    private int countCompaniesInDefaultGroup(Map<String, DatabaseInfo> companiesByName, OpaqueId defaultGroupId) {
        // Counts the in-memory DatabaseInfo objects, including moves made in this import.
        // Databases not visible to the caller are not counted.
        return (int) companiesByName.values().stream()
            .filter(db -> defaultGroupId.equals(db.getLicenseGroup()))
            .count();
    }

    /**
     * Spočítá počet uživatelů přiřazených k výchozí skupině.
     */
    private int countUsersInDefaultGroup(CentralServerDatabase csDatabase, TalreTroPrincipal user, OpaqueId defaultGroupId) {
        // Users are counted from a fresh query, so moves saved in this import are included.
        List<UserInfo> allUsers = csDatabase.listUsers(user);
        return (int) allUsers.stream()
            .filter(u -> defaultGroupId.equals(u.getLicenseGroup()))
            .count();
    }

    /**
     * Odešle notifikační email s výsledkem migrace firem.
     *
     * @param user správce (aktuálně přihlášený uživatel)
     * @param response výsledek migrace
     * @param license informace o licenci
     * @param companiesInDefault počet firem přiřazených k výchozí skupině
     * @param usersInDefault počet uživatelů přiřazených k výchozí skupině
     */
    private void sendMigrationNotificationEmail(UserInfo user, CompanyGroupMigrationResponse response, License license,
                                                int companiesInDefault, int usersInDefault) {
        // The response is returned without waiting for the mail. Every failure inside is only
        // logged and never reaches the caller.
        CompletableFuture.runAsync(() -> {
            try {
                // Připravit předmět emailu s názvem licence
                String subject = "Migrace Úč.K.: " + license.getName();
                String encodedSubject;
                try {
                    // "B" produces a base64 encoded-word, which keeps non-ASCII characters valid
                    // in the header. If UTF-8 is unsupported, the raw subject is used.
                    encodedSubject = MimeUtility.encodeText(subject, "UTF-8", "B");
                } catch (UnsupportedEncodingException e) {
                    encodedSubject = subject;
                }

                // Připravit tělo emailu
                StringBuilder body = new StringBuilder();
                body.append("Uživatel účetní kanceláře provedl import souboru pro migraci firem.\n\n");
                body.append("Zákaznické číslo: ").append(license.getCustomerNo()).append("\n");
                body.append("Licence: ").append(license.getName()).append("\n");
                body.append("Uživatel: ").append(user.getUsername()).append("\n\n");
                body.append("Výsledek: ").append(response.getSuccess() ? "Úspěch" : "Chyba").append("\n\n");
                body.append("Detail výsledku:\n");
                body.append("Úspěšné: ").append(response.getSuccess() ? "ano" : "ne").append("\n");
                body.append("Vytvořeno klientů: ").append(response.getStats().getGroupsCreated()).append("\n");
                body.append("Přesunuto firem: ").append(response.getStats().getCompaniesMoved()).append("\n");
                body.append("Přesunuto uživatelů: ").append(response.getStats().getUsersMoved()).append("\n");
                body.append("Firmy v defaultní skupině: ").append(companiesInDefault).append("\n");
                body.append("Uživatelé v defaultní skupině: ").append(usersInDefault).append("\n");

                if (response.getErrors() != null && !response.getErrors().isEmpty()) {
                    body.append("\nChyby:\n");
                    for (MigrationError error : response.getErrors()) {
                        Integer rid = error.getRowId();
                        // Row 0 marks file-level errors, which are printed without a row prefix.
                        if (rid != null && rid >= 1) {
                            body.append("  [Řádek ").append(rid).append("] ");
                        } else {
                            body.append("  ");
                        }
                        String company = error.getCompanyName();
                        if (company != null && !company.isEmpty()) {
                            body.append("Firma '").append(company).append("': ");
                        }
                        body.append(error.getMsgJson()).append("\n");
                    }
                }

                String recipient = "sales@vendor.example"; // Default recipient
                boolean skipEmailOnlyLog = false;

                // V testovacím cloudu se email neodesílá, pouze se zaloguje
                if (Cloud.isTestCloud(user)) {
                    skipEmailOnlyLog = true;
                }
                // Při testovací licenci se email pošle jen interním uživatelům, jinak se pouze zaloguje
                else {
                    try {
                        CsLicenseHelper licenseHelper = CsLicenseHelper.instance(user.getLicenseGroup());
                        License userLicense = CsLicenseHelper.loadUserLicense(user);
                        if (licenseHelper.isTestingLicence(userLicense)) {
                            String userEmail = user.getEmail();
                            // With a testing license, mail goes only to the user's own address,
                            // and only if it is in the same domain as the default recipient.
                            // Otherwise the mail is only logged.
                            if (userEmail != null && userEmail.contains("@vendor.example")) {
                                recipient = userEmail;
                            } else {
                                skipEmailOnlyLog = true;
                            }
                        }
                    } catch (VerificatorException e) {
                        LOG.warn("Cannot determine license type (failed to load user license), skipping notification email: {}", e.getMessage());
                        // When the user license cannot be loaded, nothing is sent or logged apart
                        // from this warning.
                        return;
                    }
                }

                if (skipEmailOnlyLog) {
                    LOG.info("TEST MODE: Skipping email send. Would send to: {}", recipient);
                    LOG.info("TEST MODE: Subject: {}", subject);
                    LOG.info("TEST MODE: Body:\n{}", body);
                } else {
                    // Připravit plný text emailu s hlavičkami
                    String message = "To: " + recipient + "\r\nSubject: " + encodedSubject
                            + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body;

                    ServerMailer serverMailer = FlexiContainer.getMainComponent(ServerMailer.class);
                    SmtpConf smtpConf = DatabaseManagerFactory.instance().getServerConfiguration().getSmtpConf();
                    serverMailer.send(message, smtpConf);
                    LOG.info("Notifikační email o migraci odeslán na {}", recipient);
                }
            } catch (Exception e) {
                LOG.error("Chyba při odesílání notifikačního emailu o migraci: {}", e.getMessage(), e);
            }
        });
    }

}
