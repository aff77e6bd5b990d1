/*
 * Builds an xlsx workbook of the companies in the central server's default license group and
 * returns it as a download, so that a user can assign each company a client name, license variant,
 * IC and contact email. exportCompaniesMigrationExcel checks the caller's rights. findCompanies
 * then loads each company's name, database name, IC and email. createMigrationWorkbook writes them
 * with POI into one protected sheet with dropdowns, input prompts and per-row validation formulas.
 * findCompanies must run first because it sets lastDataRow, which sizes every range and formula;
 * createStyles fills the shared styles map that writeData and addDataValidations read.
 * Company.fromRow reads a filled-in row back through the same ExcelColumn layout.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.NastaveniEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.api.UserContext;
import cz.talretro.dao.WSDaoException;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.exception.OldAppServerException;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-export state (styles, lastDataRow) lives in instance fields, so each export overwrites what
 * the previous one left, and one instance must not serve two exports at the same time.
 */
public class CompanyGroupMigrationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CompanyGroupMigrationHelper.class);

    /**
     * Zero-based POI index of the first company row. Row 0 is the header, so in Excel terms the
     * data starts at row 2, which is why the formula builders add 1 to row indexes.
     */
    private static final int FIRST_DATA_ROW = 1;
    /**
     * The backreference makes this match only a whole-column reference with the same letters on
     * both sides, such as "C:C". replaceColumnPlaceholders turns each match into a bounded range
     * over the data rows.
     */
    private static final Pattern FULL_COLUMN_RANGE_PATTERN = Pattern.compile("([A-Z]+):\\1");

    protected final BundleAccessor bundleAccessor;

    private final Locale locale;

    /**
     * Filled by createStyles and read by writeData and addDataValidations. It stays empty when
     * there are no companies, because createStyles is then never called.
     */
    private final Map<Style, CellStyle> styles = new EnumMap<>(Style.class);

    /**
     * Last zero-based data row, set by findCompanies as FIRST_DATA_ROW + count - 1; for example, 3
     * companies give 3, which is Excel rows 2 to 4. Every validation range and formula bound is
     * derived from it, so it must be set before the workbook is built. With no companies it is 0,
     * below FIRST_DATA_ROW.
     */
    private int lastDataRow = -1;

    public CompanyGroupMigrationHelper(BundleAccessor bundleAccessor, Locale locale) {
        this.bundleAccessor = bundleAccessor;
        this.locale = locale;
    }

    /**
     * Protection and look roles for cells. createStyles builds one CellStyle per constant, and
     * each ExcelColumn names the style its data cells use.
     */
    enum Style {
        EDITABLE,
        LOCKED,
        ICON,
        GREYED
    }

    /**
     * Declaration order is the column order, because getColumnIndex returns the ordinal. Inserting
     * or reordering constants therefore shifts every column letter used in the generated formulas.
     * Data columns are read back by Company.fromRow; the validation columns hold formulas only.
     */
    enum ExcelColumn {
        // Company data
        COMPANY_NAME(true, Style.LOCKED, "migrationExcelHeaderCompanyName", (c, ba) -> c.getName(),
                Company::setName),
        /**
         * Greyed and locked, so the database name stays readable but cannot be changed once the
         * sheet is protected.
         */
        DATABASE_NAME(true, Style.GREYED, "migrationExcelHeaderDatabase", (c, ba) -> c.getDbName(),
                Company::setDbName),
        /**
         * Exported empty for the user to fill in. Every error, warning and info formula is keyed
         * on this column.
         */
        CLIENT_NAME(true, Style.EDITABLE, "migrationExcelHeaderClientName", ExcelColumn::emptyValue,
                Company::setClientName),
        CLIENT_IC(true, Style.EDITABLE, "migrationExcelHeaderIc", (c, ba) -> c.getIc(),
                Company::setIc),
        /**
         * Exported empty. addVariantColumnValidation gives these cells a dropdown of the
         * LicenseVariant Excel values.
         */
        LICENSE_VARIANT(true, Style.EDITABLE, "migrationExcelHeaderLicenseVariant", ExcelColumn::emptyValue,
                Company::setVariant),
        EMAIL(true, Style.EDITABLE, "migrationExcelHeaderContactEmail", (c, ba) -> c.getEmail(),
                Company::setEmail),

        // Validation data
        VALIDATION_ICON(false, Style.ICON, null, ExcelColumn::emptyValue,
                voidSetter()),
        /**
         * The validation columns have no header key, so their header cells start with empty
         * titles. addDataValidations later puts summary formulas into the icon and code header
         * cells.
         */
        VALIDATION_TEXT(false, Style.LOCKED, null, ExcelColumn::emptyValue,
                voidSetter()),
        VALIDATION_CODE(false, Style.LOCKED, null, ExcelColumn::emptyValue,
                voidSetter()),
        VALIDATION_ERRORS(false, Style.LOCKED, null, ExcelColumn::emptyValue,
                voidSetter()),
        VALIDATION_WARNINGS(false, Style.LOCKED, null, ExcelColumn::emptyValue,
                voidSetter()),
        VALIDATION_INFOS(false, Style.LOCKED, null, ExcelColumn::emptyValue,
                voidSetter());

        /**
         * True for the columns written from, and read back into, Company; false for the
         * formula-only validation columns.
         */
        private final boolean dataColumn;
        private final Style style;
        private final String nameKey;
        /**
         * Produces the exported cell text from a company. None of the getters declared here uses
         * the BundleAccessor argument.
         */
        private final BiFunction<Company, BundleAccessor, String> valueGetter;
        /**
         * Applied by Company.fromRow with the trimmed cell text when a filled-in sheet is read
         * back.
         */
        private final CompanyValueSetter companyValueSetter;

        ExcelColumn(boolean dataColumn, Style style, String nameKey, BiFunction<Company, BundleAccessor, String> valueGetter, CompanyValueSetter companyValueSetter) {
            this.dataColumn = dataColumn;
            this.style = style;
            this.nameKey = nameKey;
            this.valueGetter = valueGetter;
            this.companyValueSetter = companyValueSetter;
        }

        /**
         * Returns the columns holding company data.
         */
        public static List<ExcelColumn> getDataColumns() {
            // Keeps declaration order, so the returned list follows the column order of the sheet.
            return Stream.of(ExcelColumn.values())
                    .filter(ExcelColumn::isDataColumn)
                    .collect(Collectors.toList());
        }

        /**
         * Columns without a key get an empty header instead of a bundle lookup.
         */
        public String getName(BundleAccessor bundle) {
            return nameKey == null ? "" : bundle.getLabelTitle(nameKey);
        }

        public boolean isDataColumn() {
            return dataColumn;
        }

        /**
         * Column index in the Excel document.
         */
        public int getColumnIndex() {
            // The ordinal doubles as the zero-based POI column index; for example, CLIENT_IC, with
            // ordinal 3, sits in column index 3.
            return ordinal();
        }

        /**
         * Letter for Excel column (e.g., "A", "B", ... "Z", "AA", "AB", etc.)
         */
        public String getLetter() {
            // Builds the letters by repeated division by 26, prepending the letter for each
            // remainder. For example, LICENSE_VARIANT with index 4 yields "E", and
            // VALIDATION_INFOS with index 11 yields "L".
            StringBuilder columnName = new StringBuilder();
            for (int number = getColumnIndex(); number > 0; number /= 26) {
                int remainder = number % 26;
                columnName.insert(0, (char) ('A' + remainder));
            }
            return columnName.toString();
        }

        /**
         * Getter for the columns exported without a value: CLIENT_NAME, LICENSE_VARIANT and all
         * validation columns.
         */
        private static String emptyValue(Company company, BundleAccessor bundleAccessor) {
            return null;
        }

        /**
         * Setter for the validation columns, which hold no company data. Company.fromRow iterates
         * only data columns, so this setter is not called there.
         */
        private static CompanyValueSetter voidSetter() {
            return (company, value) -> {
                // void
            };
        }

        public Style getStyle() {
            return style;
        }

        public BiFunction<Company, BundleAccessor, String> getValueGetter() {
            return valueGetter;
        }
    }

    /**
     * Writes one cell's string into one Company field. The fluent setters return Company but still
     * fit as method references, because a void functional method discards the return value.
     */
    @FunctionalInterface
    public interface CompanyValueSetter {
        void set(Company company, String value);
    }

    /**
     * Reads one value from a company's NASTAVENI evidence, using the request arguments that
     * getCompanyData builds. It may throw WSDaoException, which the java.util.function types
     * cannot declare.
     */
    @FunctionalInterface
    private interface DataExtractor {
        String extract(NastaveniEvidence evidence, RequestArgs args) throws WSDaoException;
    }

    /**
     * The file is produced only when all three checks pass: manage-all rights, membership in the
     * central server's default group, and the "account-office" license feature. Failing any one
     * throws UnauthorizedException before any company database is opened.
     */
    public Response exportCompaniesMigrationExcel(SecurityContext securityContext) throws WSBusinessException {
        try {
            TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();

            CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
            OpaqueId defaultGroupId = csDatabase.getDefaultGroup();

            if (!user.getUserInfo().isManageAll()
                    || !csDatabase.isUserInDefaultGroup(user.getUserInfo())
                    || !CsLicenseHelper.instance(user.getUserInfo().getLicenseGroup()).hasFeature("account-office")) {
                throw new UnauthorizedException();
            }

            // Must come before createMigrationWorkbook, because it sets lastDataRow, from which
            // all ranges and formulas in the workbook are sized.
            List<Company> companies = findCompanies(csDatabase, user, defaultGroupId);
            Workbook workbook = createMigrationWorkbook(companies);

            // Generate Excel file
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole file is built in memory, and the workbook is closed before the bytes are
            // returned. An IOException from writing or closing is wrapped in WSBusinessException.
            workbook.write(baos);
            workbook.close();

            // The localized label is used unchanged as the download file name.
            String fileName = bundleAccessor.getLabelTitle("migrationExcelFileName");

            // Return Excel response
            return buildExcelResponse(baos.toByteArray(), fileName);
        } catch (IOException e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Keeps the databases that belong to the default license group and are not being deleted, in
     * the order returned. Each kept company costs two company-context lookups, one for the IC and
     * one for the email. A company that raises OldAppServerException in either lookup is only
     * logged and appears nowhere in the sheet.
     */
    private List<Company> findCompanies(CentralServerDatabase csDatabase, TalreTroPrincipal user, OpaqueId defaultGroupId) throws WSDaoException {
        // Get list of all databases
        List<DatabaseInfo> allCompanies = csDatabase
                .findDatabaseInfos(false, null, true, null);

        List<Company> companies = new ArrayList<>();

        for (DatabaseInfo company : allCompanies) {
            if (defaultGroupId.equals(company.getLicenseGroup())
                    && !company.isDeleting()) {
                try {
                    companies.add(new Company()
                            .setName(company.getNazev())
                            .setDbName(company.getDbNazev())
                            .setIc(getCompanyIc(company, user))
                            .setEmail(getCompanyContactEmail(company, user))
                    );
                } catch (OldAppServerException e) {
                    LOG.warn("Company {} is skipped because it has newer database.", company.getDbNazev());
                }
            }
        }
        // Counts only the companies actually added, so skipped ones leave no empty rows. For
        // example, 5 eligible databases with 1 skipped give 4 companies and lastDataRow 4.
        lastDataRow = FIRST_DATA_ROW + companies.size() - 1;

        return companies;
    }

    /**
     * Writes the header first, then the data and validations, then auto-sizes. autoSizeColumn
     * measures existing cell contents, so it must run after the data is written.
     */
    private Workbook createMigrationWorkbook(List<Company> companies) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(bundleAccessor.getMessage("migrationExcelSheetName", "Firmy"));

        // Create headers with styling
        createExcelHeader(workbook, sheet);

        // Write data with validation
        writeCompanyDataWithValidation(sheet, companies);

        // Auto-size columns
        for (ExcelColumn header : ExcelColumn.values()) {
            // Only data columns are auto-sized. addDataValidations gives the validation columns
            // fixed widths or hides them.
            if (header.isDataColumn()) {
                sheet.autoSizeColumn(header.getColumnIndex());
            }
        }

        return workbook;
    }

    /**
     * Creates one bold, bordered cell per ExcelColumn in row 0, including validation columns with
     * empty titles. addDataValidations relies on these cells existing when it fetches them with
     * getCell.
     */
    private void createExcelHeader(Workbook workbook, Sheet sheet) {
        CellStyle headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        setBorderToStyle(headerStyle);

        Row headerRow = sheet.createRow(0);
        for (ExcelColumn header : ExcelColumn.values()) {
            Cell cell = headerRow.createCell(header.getColumnIndex());
            cell.setCellValue(header.getName(bundleAccessor));
            cell.setCellStyle(headerStyle);
        }
    }

    /**
     * With no companies, lastDataRow is 0, below FIRST_DATA_ROW. Styles, dropdowns and formulas
     * are then skipped, and the sheet holds only the header.
     */
    private void writeCompanyDataWithValidation(Sheet sheet, List<Company> companies) {
        if (!companies.isEmpty()) {
            createStyles(sheet);
            writeData(sheet, companies);
            tuneCompanySheet(sheet);
        }
    }

    /**
     * Writes the companies in list order, so list position n lands on POI row n + 1 (Excel row n +
     * 2). Each cell gets its column's style and the getter's value, with blank text reduced to
     * null by trimToNull.
     */
    private void writeData(Sheet sheet, List<Company> companies) {
        int rowNum = FIRST_DATA_ROW;
        for (Company company : companies) {
            Row row = sheet.createRow(rowNum);
            for (ExcelColumn header : ExcelColumn.values()) {
                Cell cell = row.createCell(header.getColumnIndex());
                cell.setCellStyle(styles.get(header.getStyle()));
                cell.setCellValue(StringUtils.trimToNull(header.getValueGetter().apply(company, bundleAccessor)));
            }
            rowNum++;
        }
    }

    /**
     * Locking takes effect only once tuneCompanySheet protects the sheet. EDITABLE cells are
     * unlocked and filled light turquoise to show where the user may type; LOCKED and GREYED cells
     * stay read-only.
     */
    private void createStyles(Sheet sheet) {
        Workbook workbook = sheet.getWorkbook();
        CellStyle lockedStyle = workbook.createCellStyle();
        styles.put(Style.LOCKED, lockedStyle);
        lockedStyle.setLocked(true);
        setBorderToStyle(lockedStyle);

        // Create unlocked style for data columns
        CellStyle editableStyle = workbook.createCellStyle();
        styles.put(Style.EDITABLE, editableStyle);
        editableStyle.setLocked(false);
        editableStyle.setFillForegroundColor(IndexedColors.LIGHT_TURQUOISE.getIndex());
        editableStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setBorderToStyle(editableStyle);

        // Create greyed out style for database column
        CellStyle greyedStyle = workbook.createCellStyle();
        styles.put(Style.GREYED, greyedStyle);
        greyedStyle.setLocked(true);
        Font greyFont = workbook.createFont();
        greyFont.setColor(IndexedColors.GREY_25_PERCENT.getIndex());
        greyedStyle.setFont(greyFont);
        setBorderToStyle(greyedStyle);

        // Create icon style
        CellStyle iconStyle = workbook.createCellStyle();
        styles.put(Style.ICON, iconStyle);
        iconStyle.setAlignment(HorizontalAlignment.CENTER);
        iconStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        iconStyle.setFont(boldFont);
        setBorderToStyle(iconStyle);

    }

    /**
     * Thin light-grey border on all four sides, shared by the header style and every data style so
     * the grid looks uniform.
     */
    private void setBorderToStyle(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        short greyIndex = IndexedColors.GREY_25_PERCENT.getIndex();
        style.setTopBorderColor(greyIndex);
        style.setRightBorderColor(greyIndex);
        style.setBottomBorderColor(greyIndex);
        style.setLeftBorderColor(greyIndex);
    }

    /**
     * The freeze pane at FIRST_DATA_ROW keeps the header visible while scrolling. Protecting the
     * sheet makes the locked styles effective, leaving only EDITABLE cells changeable. evaluateAll
     * runs last, after addDataValidations has written every formula, so the saved cells carry
     * computed values.
     */
    private void tuneCompanySheet(Sheet sheet) {
        // Add variant dropdown to variant column
        addVariantColumnValidation(sheet);

        // Add prompt boxes for client fields
        addCompanySheetPrompts(sheet);

        // Fix header row at the top
        sheet.createFreezePane(0, FIRST_DATA_ROW);

        // Protect the sheet
        sheet.protectSheet("");

        // Add validation formulas and conditional formatting
        addDataValidations(sheet);

        // Recalculate formulas
        sheet.getWorkbook().getCreationHelper().createFormulaEvaluator().evaluateAll();
    }

    /**
     * Limits LICENSE_VARIANT cells to the LicenseVariant Excel values. The STOP style makes Excel
     * reject any other typed value and show the localized error box; the prompt appears when a
     * cell is selected.
     */
    private void addVariantColumnValidation(Sheet sheet) {
        DataValidationHelper validationHelper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint = validationHelper.createExplicitListConstraint(LicenseVariant.getExcelValues());
        // Covers only rows FIRST_DATA_ROW to lastDataRow, so rows added below the data get no
        // dropdown.
        CellRangeAddressList variantAddr = getAddressList(ExcelColumn.LICENSE_VARIANT);
        DataValidation validation = validationHelper.createValidation(constraint, variantAddr);
        validation.setShowErrorBox(true);
        // STOP: Prevent invalid entries
        validation.setErrorStyle(DataValidation.ErrorStyle.STOP);
        validation.createErrorBox(
                bundleAccessor.getLabelTitle("migrationExcelValidationInvalidValue"),
                bundleAccessor.getLabelTitle("migrationExcelValidationSelectVariant")
        );
        validation.setShowPromptBox(true);
        validation.createPromptBox(
                bundleAccessor.getLabelTitle("migrationExcelPromptLicenseVariant"),
                bundleAccessor.getLabelTitle("migrationExcelPromptSelectFromList")
        );
        sheet.addValidationData(validation);
    }

    /**
     * The custom constraint "TRUE" accepts every value, so these validations only display input
     * help. All three columns share one constraint object.
     */
    private void addCompanySheetPrompts(Sheet sheet) {
        DataValidationHelper valHelper = sheet.getDataValidationHelper();
        DataValidationConstraint constraint = valHelper.createCustomConstraint("TRUE");

        addColumnPrompt(
                ExcelColumn.CLIENT_NAME,
                "migrationExcelPromptClientNameHelp",
                sheet, valHelper, constraint
        );

        addColumnPrompt(
                ExcelColumn.EMAIL,
                "migrationExcelPromptContactEmailHelp",
                sheet, valHelper, constraint
        );

        addColumnPrompt(
                ExcelColumn.CLIENT_IC,
                "migrationExcelPromptContactIcHelp",
                sheet, valHelper, constraint
        );
    }

    /**
     * Uses an always-passing validation with the error box off. Selecting a cell in the column
     * shows a prompt, titled with the column header, without restricting input.
     */
    private void addColumnPrompt(ExcelColumn column, String promptKey, Sheet sheet, DataValidationHelper validationHelper, DataValidationConstraint constraint) {
        CellRangeAddressList clientAddr = getAddressList(column);
        DataValidation clientValidation = validationHelper.createValidation(constraint, clientAddr);
        clientValidation.setShowErrorBox(false);
        clientValidation.setShowPromptBox(true);
        clientValidation.createPromptBox(
                column.getName(bundleAccessor),
                bundleAccessor.getLabelTitle(promptKey)
        );

        sheet.addValidationData(clientValidation);
    }

    /**
     * Single-column address list over the data rows only. For example, CLIENT_NAME with
     * lastDataRow 3 covers rows 1 to 3 of column 2, which is Excel C2:C4.
     */
    private CellRangeAddressList getAddressList(ExcelColumn column) {
        return new CellRangeAddressList(FIRST_DATA_ROW, lastDataRow, column.getColumnIndex(), column.getColumnIndex());
    }

    /**
     * Builds each per-row formula template once, then fills it in for every data row. The hidden
     * ERRORS, WARNINGS and INFOS columns feed VALIDATION_CODE, which drives the visible icon and
     * text. In the templates an acute accent is written where a double quote belongs and is
     * replaced at the end, after the localized messages are spliced in, so an accent inside a
     * message also becomes a quote.
     */
    private void addDataValidations(Sheet sheet) {
        String variantNotSame = bundleAccessor.getLabelTitle("migrationExcelErrorLicenseVariantNotSame");
        String emailNotSame = bundleAccessor.getLabelTitle("migrationExcelErrorEmailNotSame");
        String icNotSame = bundleAccessor.getLabelTitle("migrationExcelErrorIcNotSame");

        // For IC, variant and email in turn, the same-client rows with this row's value must equal
        // all same-client rows minus the same-client blanks. For example, client X on three rows
        // with IC 123, 123 and blank gives 2 = 3 - 1, so no error; 123, 456 and blank give 1
        // against 2 and the IC message. Rows with a blank client or a blank own value pass. The
        // nested IFs report only the first failing check.
        String errorValidations = replaceColumnPlaceholders(
                "IF(NOT(OR(#CLIENT_NAME{row}=\u00b4\u00b4,         #CLIENT_IC{row}=\u00b4\u00b4,         COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #CLIENT_IC:#CLIENT_IC, #CLIENT_IC{row})             =COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}) - COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #CLIENT_IC:#CLIENT_IC,\u00b4\u00b4))),\u00b4"
                + icNotSame
                + "\u00b4,\nIF(NOT(OR(#CLIENT_NAME{row}=\u00b4\u00b4,         #LICENSE_VARIANT{row}=\u00b4\u00b4,         COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #LICENSE_VARIANT:#LICENSE_VARIANT, #LICENSE_VARIANT{row})             =COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}) - COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #LICENSE_VARIANT:#LICENSE_VARIANT,\u00b4\u00b4))),\u00b4"
                + variantNotSame
                + "\u00b4,\nIF(NOT(OR(#CLIENT_NAME{row}=\u00b4\u00b4,         #EMAIL{row}=\u00b4\u00b4,         COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #EMAIL:#EMAIL, #EMAIL{row})             =COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}) - COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #EMAIL:#EMAIL,\u00b4\u00b4))),\u00b4"
                + emailNotSame + "\u00b4,\u00b4\u00b4)))").replace("\u00b4", "\"");


        String clientMissing = bundleAccessor.getLabelTitle("migrationExcelWarningClientNotSelected");
        String variantMissing = bundleAccessor.getLabelTitle("migrationExcelWarningNewClientMustHaveVariant");
        String emailMissing = bundleAccessor.getLabelTitle("migrationExcelWarningNewClientMustHaveEmail");
        String icMissing = bundleAccessor.getLabelTitle("migrationExcelWarningNewClientMustHaveIc");

        // Applies only to rows with a client name. It warns when no row of that client has an IC,
        // then a variant, then an email, since the criterion "<>" counts non-blank cells. A value
        // filled in on any one row of the client therefore clears that warning for the whole
        // group.
        String warningValidations = replaceColumnPlaceholders(
                "IF(#CLIENT_NAME{row}=\u00b4\u00b4, \u00b4\u00b4,\nIF(AND(#CLIENT_NAME{row}<>\u00b4\u00b4, COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #CLIENT_IC:#CLIENT_IC, \u00b4<>\u00b4)=0),\u00b4"
                + icMissing
                + "\u00b4,\nIF(AND(#CLIENT_NAME{row}<>\u00b4\u00b4, COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #LICENSE_VARIANT:#LICENSE_VARIANT, \u00b4<>\u00b4)=0),\u00b4"
                + variantMissing
                + "\u00b4,\nIF(AND(#CLIENT_NAME{row}<>\u00b4\u00b4, COUNTIFS(#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}, #EMAIL:#EMAIL, \u00b4<>\u00b4)=0),\u00b4"
                + emailMissing + "\u00b4,\u00b4\u00b4))))").replace("\u00b4", "\"");

        String moveToClient = bundleAccessor.getLabelTitle("migrationExcelInfoClientSelected");
        // The only info case is a row with no client name, whose text comes from the
        // "migrationExcelWarningClientNotSelected" label. Rows that have a client produce no info.
        String infoValidations = replaceColumnPlaceholders(
                "IF(#CLIENT_NAME{row}=\u00b4\u00b4, \u00b4" + clientMissing
                + "\u00b4, \u00b4\u00b4)").replace("\u00b4", "\"");

        // Shows the first message present, in the order errors, warnings, infos. When all three
        // are empty, the text is the "migrationExcelInfoClientSelected" label followed by the
        // client name in single quotes.
        String validationText = replaceColumnPlaceholders(
                "IF(#VALIDATION_ERRORS{row}<>\u00b4\u00b4, #VALIDATION_ERRORS{row}, IF(#VALIDATION_WARNINGS{row}<>\u00b4\u00b4, #VALIDATION_WARNINGS{row}, IF(#VALIDATION_INFOS{row}<>\u00b4\u00b4, #VALIDATION_INFOS{row}, \u00b4"
                + moveToClient + " '\u00b4 & #CLIENT_NAME{row} & \u00b4'\u00b4)))").replace("\u00b4", "\"");

        // Status code used by the icon, the header summary and the conditional formatting. It
        // checks the same columns in the same order as the text formula, so the code and the text
        // always agree.
        String validationCode = replaceColumnPlaceholders(
                "IF(#VALIDATION_ERRORS{row}<>\u00b4\u00b4, \u00b4ERROR\u00b4, IF(#VALIDATION_WARNINGS{row}<>\u00b4\u00b4, \u00b4WARNING\u00b4, IF(#VALIDATION_INFOS{row}<>\u00b4\u00b4, \u00b4INFO\u00b4, \u00b4OK\u00b4)))")
                .replace("\u00b4", "\"");

        // The visible icon depends only on the hidden code column, with one symbol per status
        // level.
        String validationResult = replaceColumnPlaceholders(
                "IF(#VALIDATION_CODE{row} = \u00b4ERROR\u00b4, \u00b4\u274c\u00b4, IF(#VALIDATION_CODE{row} = \u00b4WARNING\u00b4, \u00b4\u26a0\ufe0f\u00b4, IF(#VALIDATION_CODE{row} = \u00b4INFO\u00b4, \u00b4\u2139\ufe0f\u00b4, \u00b4\u2705\u00b4)))")
                .replace("\u00b4", "\"");

        // Rows are zero-based in POI but one-based in formulas, so row index i is written as i +
        // 1; the first data row, 1, uses "2". getRow finds every row in this range because
        // writeData created rows FIRST_DATA_ROW through lastDataRow.
        for (int i = FIRST_DATA_ROW; i <= lastDataRow; i++) {
            String rowIndex = "" + (i + 1);
            Row row = sheet.getRow(i);

            // createCell puts a fresh cell in place of the one writeData made at this index, which
            // is why the icon style is applied again here.
            Cell iconCell = row.createCell(ExcelColumn.VALIDATION_ICON.getColumnIndex());
            iconCell.setCellFormula(validationResult.replace("{row}", rowIndex));
            iconCell.setCellStyle(styles.get(Style.ICON));

            row.createCell(ExcelColumn.VALIDATION_TEXT.getColumnIndex()).setCellFormula(validationText.replace("{row}", rowIndex));
            row.createCell(ExcelColumn.VALIDATION_CODE.getColumnIndex()).setCellFormula(validationCode.replace("{row}", rowIndex));

            row.createCell(ExcelColumn.VALIDATION_ERRORS.getColumnIndex()).setCellFormula(errorValidations.replace("{row}", rowIndex));
            row.createCell(ExcelColumn.VALIDATION_WARNINGS.getColumnIndex()).setCellFormula(warningValidations.replace("{row}", rowIndex));
            row.createCell(ExcelColumn.VALIDATION_INFOS.getColumnIndex()).setCellFormula(infoValidations.replace("{row}", rowIndex));
        }

        // Widths are in 1/256 of a character, so the icon column is 6 characters wide and the
        // message column 140. The four helper columns are hidden but still calculated.
        sheet.setColumnWidth(ExcelColumn.VALIDATION_ICON.getColumnIndex(), 6 * 256);
        sheet.setColumnWidth(ExcelColumn.VALIDATION_TEXT.getColumnIndex(), 140 * 256);
        sheet.setColumnHidden(ExcelColumn.VALIDATION_CODE.getColumnIndex(), true);
        sheet.setColumnHidden(ExcelColumn.VALIDATION_ERRORS.getColumnIndex(), true);
        sheet.setColumnHidden(ExcelColumn.VALIDATION_WARNINGS.getColumnIndex(), true);
        sheet.setColumnHidden(ExcelColumn.VALIDATION_INFOS.getColumnIndex(), true);

        // Summarizes all data rows; with lastDataRow 3 it counts I2:I4. Any ERROR shows the error
        // symbol, otherwise any WARNING shows the warning symbol, otherwise the OK symbol. INFO
        // rows do not affect it.
        String headerIconFormula = replaceColumnPlaceholders(
                "IF(COUNTIFS(#VALIDATION_CODE2:#VALIDATION_CODE{row}, \u00b4ERROR\u00b4) > 0, \u00b4\u274c\u00b4, IF(COUNTIFS(#VALIDATION_CODE2:#VALIDATION_CODE{row}, \u00b4WARNING\u00b4) > 0, \u00b4\u26a0\ufe0f\u00b4, \u00b4\u2705\u00b4))")
                .replace("{row}", String.valueOf(lastDataRow + 1))
                .replace("\u00b4", "\"");

        // getCell returns a cell here only because createExcelHeader created every header cell.
        Cell iconHeaderCell = sheet.getRow(0).getCell(ExcelColumn.VALIDATION_ICON.getColumnIndex());
        iconHeaderCell.setCellFormula(headerIconFormula);
        iconHeaderCell.setCellStyle(styles.get(Style.ICON));

        // The header code cell mirrors the header icon as a code, so the conditional formatting
        // below also colours the header row.
        sheet.getRow(0).getCell(ExcelColumn.VALIDATION_CODE.getColumnIndex()).setCellFormula(replaceColumnPlaceholders(
                "IF(COUNTIFS(#VALIDATION_CODE2:#VALIDATION_CODE{row}, \u00b4ERROR\u00b4) > 0, \u00b4ERROR\u00b4, IF(COUNTIFS(#VALIDATION_CODE2:#VALIDATION_CODE{row}, \u00b4WARNING\u00b4) > 0, \u00b4WARNING\u00b4, \u00b4OK\u00b4))")
                .replace("{row}", String.valueOf(lastDataRow + 1))
                .replace("\u00b4", "\""));


        // The region spans the icon and text columns from the header to the last data row. Each
        // rule uses a column-absolute, row-relative reference such as "$I1", so every row, the
        // header included, is coloured by its own code cell.
        SheetConditionalFormatting scf = sheet.getSheetConditionalFormatting();
        CellRangeAddress[] region = {CellRangeAddress.valueOf(replaceColumnPlaceholders("#VALIDATION_ICON1:#VALIDATION_TEXT" + (lastDataRow + 1)))};

        // ERROR gets white text on a red fill, WARNING a light yellow fill, INFO blue text and OK
        // green text.
        ConditionalFormattingRule ruleCross = scf.createConditionalFormattingRule(replaceColumnPlaceholders("$#VALIDATION_CODE1=\"ERROR\""));
        PatternFormatting redFill = ruleCross.createPatternFormatting();
        redFill.setFillPattern((short) 1);
        redFill.setFillBackgroundColor(IndexedColors.RED.getIndex());
        FontFormatting whiteFont = ruleCross.createFontFormatting();
        whiteFont.setFontColorIndex(IndexedColors.WHITE.getIndex());


        ConditionalFormattingRule ruleWarn = scf.createConditionalFormattingRule(replaceColumnPlaceholders("$#VALIDATION_CODE1=\"WARNING\""));
        PatternFormatting yellowFill = ruleWarn.createPatternFormatting();
        yellowFill.setFillPattern((short) 1);
        yellowFill.setFillBackgroundColor(IndexedColors.LIGHT_YELLOW.getIndex());

        ConditionalFormattingRule ruleInfo = scf.createConditionalFormattingRule(replaceColumnPlaceholders("$#VALIDATION_CODE1=\"INFO\""));
        FontFormatting blueFont = ruleInfo.createFontFormatting();
        blueFont.setFontColorIndex(IndexedColors.BLUE.getIndex());

        ConditionalFormattingRule okCheck = scf.createConditionalFormattingRule(replaceColumnPlaceholders("$#VALIDATION_CODE1=\"OK\""));
        FontFormatting greenFont = okCheck.createFontFormatting();
        greenFont.setFontColorIndex(IndexedColors.GREEN.getIndex());

        // Each rule is added separately on the same region. At most one matches per row, because
        // the code cell holds a single value.
        scf.addConditionalFormatting(region, ruleCross);
        scf.addConditionalFormatting(region, ruleWarn);
        scf.addConditionalFormatting(region, ruleInfo);
        scf.addConditionalFormatting(region, okCheck);

        // Greyed out empty values
        ConditionalFormattingRule emptyCheck = scf.createConditionalFormattingRule(replaceColumnPlaceholders("isBlank($#CLIENT_NAME2)"));
        // Covers the IC, variant and email data rows. The relative "$C2" reference makes each row
        // test its own client name, greying that row's text while the client name is blank.
        FontFormatting greyFont = emptyCheck.createFontFormatting();
        greyFont.setFontColorIndex(IndexedColors.GREY_25_PERCENT.getIndex());
        CellRangeAddress[] dataRegion = {
                CellRangeAddress.valueOf(replaceColumnPlaceholders("#CLIENT_IC:#CLIENT_IC")),
                CellRangeAddress.valueOf(replaceColumnPlaceholders("#LICENSE_VARIANT:#LICENSE_VARIANT")),
                CellRangeAddress.valueOf(replaceColumnPlaceholders("#EMAIL:#EMAIL"))
        };
        scf.addConditionalFormatting(dataRegion, new ConditionalFormattingRule[]{emptyCheck});

    }

    /**
     * First swaps each #NAME for its column letter, then rewrites each whole-column range as an
     * absolute range over the data rows, so COUNTIFS ignores the header. With lastDataRow 3,
     * "#CLIENT_NAME:#CLIENT_NAME, #CLIENT_NAME{row}" becomes "C:C, C{row}" and then "$C$2:$C$4,
     * C{row}". Plain replace works because no column name is a prefix of another.
     */
    private String replaceColumnPlaceholders(String text) {
        String result = text;
        for (ExcelColumn e : ExcelColumn.values()) {
            String placeholder = '#' + e.name();
            result = result.replace(placeholder, e.getLetter());
        }
        // Replace full column ranges like "A:A" with formatted dollar ranges
        Matcher matcher = FULL_COLUMN_RANGE_PATTERN.matcher(result);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String columnLetter = matcher.group(1); // e.g., "U"
            // quoteReplacement stops appendReplacement from reading the "$" signs as group
            // references.
            matcher.appendReplacement(builder, Matcher.quoteReplacement(formatColumnRange(columnLetter)));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * Formats a column letter range with dollar signs and row numbers.
     * Example: "U" becomes "$U$2:$U$1001" (assuming data goes to row 1000)
     */
    private String formatColumnRange(String columnLetter) {
        if (StringUtils.isBlank(columnLetter)) {
            return columnLetter;
        }

        // Converts zero-based rows to one-based Excel rows: the first data row 1 becomes 2, and
        // lastDataRow 9 becomes 10, giving for example "$E$2:$E$10".
        int startRow = FIRST_DATA_ROW + 1; // 2
        int endRow = lastDataRow + 1;
        return "$" + columnLetter + "$" + startRow +
                ":$" + columnLetter + "$" + endRow;
    }

    private Response buildExcelResponse(byte[] excelData, String filename) {
        return Response.ok(excelData)
                .type("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                .header("Content-Length", String.valueOf(excelData.length))
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .header("Expires", "0")
                .build();
    }

    /**
     * The IC and email lookups go through getCompanyData separately, so each one resolves the
     * company context again.
     */
    private String getCompanyContactEmail(DatabaseInfo company, TalreTroPrincipal user) throws WSDaoException {
        return getCompanyData(company, user, NastaveniEvidence::getContactEmail);
    }

    private String getCompanyIc(DatabaseInfo company, TalreTroPrincipal user) throws WSDaoException {
        return getCompanyData(company, user, NastaveniEvidence::getIc);
    }

    /**
     * Registers the central server instance id and the company database name in
     * CurrentInstanceCompanyKeys, then resolves the company and user contexts with the locale's
     * language. It then fetches the NASTAVENI evidence and hands it to the extractor. The finally
     * block clears the keys even when a lookup or the extractor throws, so one company's keys do
     * not remain for the next call.
     */
    private String getCompanyData(DatabaseInfo company, TalreTroPrincipal user, DataExtractor dataExtractor) throws WSDaoException {
        CentralServerDatabase csDb = DatabaseManagerFactory.instance()
                .getCentralServerDatabase();
        try {
            CurrentInstanceCompanyKeys.setAll(csDb.getInstanceId(), company.getDbNazev());
            CompanyManager companyManager = CompanyManager.instance();
            CompanyContext companyContext = companyManager
                    .getCompanyContext(company.getDbNazev(), company);
            UserContext userContext = companyManager.getUserContext(companyContext, user.getUserInfo(),
                    locale.getLanguage(), false);

            NastaveniEvidence evidence = (NastaveniEvidence) companyContext.getEvidence(EvidenceType.NASTAVENI,
                    EvidenceType.NASTAVENI.getPath());
            // The request context is bound to the user context resolved for this company.
            RequestArgs args = getRequestArgs(evidence.getRequestContext(userContext));

            return dataExtractor.extract(evidence, args);
        } finally {
            CurrentInstanceCompanyKeys.removeAll();
        }
    }

    private static RequestArgs getRequestArgs(RequestContext requestContext) {
        return new RequestArgs(requestContext, "");
    }

    /**
     * Reads a cell as text for Company.fromRow. A missing cell and blank or error cells give "",
     * and strings are trimmed. Numbers are truncated to a whole value, so an IC typed as the
     * number 12345678 returns "12345678" rather than "1.2345678E7", and 2.9 gives "2".
     */
    static String getCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                return String.valueOf((long) cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            // Reached only for formula cells that evaluateInCell has not replaced; it reads the
            // cell's cached string result.
            case FORMULA:
                return cell.getStringCellValue().trim();
            default:
                return "";
        }
    }

    /**
     * Holds one sheet row. Export fills the name, database name, IC and email; fromRow fills all
     * six data fields plus the row index from a filled-in sheet. Setters return this so calls can
     * be chained.
     */
    static final class Company {
        private String name;
        private String dbName;
        private boolean active;
        private String clientName;
        private String ic;
        private String variant;
        private String email;
        /**
         * Set only by fromRow, to the row index it was given.
         */
        private int rowIndex;

        public String getName() {
            return name;
        }

        public Company setName(String name) {
            this.name = name;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public Company setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public String getIc() {
            return ic;
        }

        public Company setIc(String ic) {
            this.ic = ic;
            return this;
        }

        public String getEmail() {
            return email;
        }

        public Company setEmail(String email) {
            this.email = email;
            return this;
        }

        public String getClientName() {
            return clientName;
        }

        public Company setClientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public String getVariant() {
            return variant;
        }

        public Company setVariant(String variant) {
            this.variant = variant;
            return this;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public Company setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
            return this;
        }

        /**
         * True when all six string fields are blank, so a company read from a null row counts as
         * empty. The active and rowIndex fields are not considered.
         */
        boolean isEmpty() {
            return WSStringUtils.isBlank(name) && WSStringUtils.isBlank(dbName) && WSStringUtils.isBlank(clientName)
                    && WSStringUtils.isBlank(ic) && WSStringUtils.isBlank(variant) && WSStringUtils.isBlank(email);
        }

        /**
         * Reads only the data columns, each through its ExcelColumn setter, so the read-back
         * layout matches the exported one. A null row yields a company with just the row index.
         * evaluateInCell replaces a formula with its computed value in the workbook itself, so
         * getCellValue sees a plain value and the formula is gone from that cell.
         */
        public static Company fromRow(Row row, int rowIndex, FormulaEvaluator evaluator) {
            Company company = new Company();
            company.setRowIndex(rowIndex);
            if (row != null) {
                for (ExcelColumn column : ExcelColumn.getDataColumns()) {

                    Cell cell = row.getCell(column.getColumnIndex());
                    // Evaluate formula if this cell contains a formula
                    if (cell != null && CellType.FORMULA == cell.getCellType()) {
                        evaluator.evaluateInCell(cell);
                    }
                    column.companyValueSetter.set(company, getCellValue(cell));

                }
            }
            return company;
        }
    }

    /**
     * Maps the dropdown text in the sheet to a license constant. NO_ACCESS shares its constant
     * with BASIC, so the constant alone does not identify the variant.
     */
    enum LicenseVariant {
        BASIC("Basic", "basic2016"),
        BUSINESS("Business", "standard"),
        PREMIUM("Premium", "premium"),
        NO_ACCESS("—no-access—", "basic2016");

        private final String excelValue;
        private final String licenseConstant;

        LicenseVariant(String excelValue, String licenseConstant) {
            this.excelValue = excelValue;
            this.licenseConstant = licenseConstant;
        }

        public String getExcelValue() {
            return excelValue;
        }

        public String getLicenseConstant() {
            return licenseConstant;
        }

        /**
         * Matches the Excel text without regard to case; for example, "premium" gives PREMIUM.
         * Blank or unknown text gives null, so callers must handle null in both cases.
         */
        public static LicenseVariant fromExcelValue(String value) {
            if (WSStringUtils.isBlank(value)) {
                return null;
            }
            for (LicenseVariant variant : values()) {
                if (variant.excelValue.equalsIgnoreCase(value)) {
                    return variant;
                }
            }
            return null;
        }

        /**
         * Returns the Excel values in declaration order, which becomes the order of the dropdown
         * list.
         */
        public static String[] getExcelValues() {
            return Arrays.stream(values()).map(LicenseVariant::getExcelValue).toArray(String[]::new);
        }
    }

}
