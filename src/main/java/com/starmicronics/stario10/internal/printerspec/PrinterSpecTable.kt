/*
 * Identifies a Star printer model from a string reported by a connection: a USB product name with
 * an optional product ID, a Bluetooth device name, a device model, an extended model name, a
 * firmware name or a peripheral name. Each string is tested against regex pairs stored per model.
 * Every match function takes the map to search as a parameter, walks it in iteration order and
 * returns the first model whose pattern fully matches. The result is a ModelDetectionInformation
 * that starts as Unknown and is copied with the found model, plus isFallback when only a second,
 * looser pattern matched. The functions hold no state of their own, and specs and excludedNames
 * are values of the companion object.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * Has no instance members; all behaviour lives in the companion object below.
 */
internal class PrinterSpecTable {
    /**
     * A named companion object, so its members are called through the class name, for example
     * PrinterSpecTable.matchProductName. Its vals are initialized together with the companion.
     */
    companion object PrinterMatcher {
        // Every lookup first tries the exact pattern (first) of each spec, then the looser fallback pattern (second).

        internal fun matchProductName(
            productName: String?,
            productId: Int?,
            specMap: Map<StarPrinterModel, PrinterProfile>,
        ): ModelDetectionInformation {
            // Starts as Unknown with the remaining fields at their defaults. Every return hands
            // back either this value unchanged or a copy with the model set, so a miss always
            // yields Unknown.
            val model =
                ModelDetectionInformation(model = StarPrinterModel.Unknown)

            // A null name, or one exactly equal to an excludedNames entry, returns Unknown before
            // any regex runs and also skips the fallback pass. With specs, "Star TSP143" fails
            // every exact pattern, passes over TSP100IV_SK's fallback because it lacks "SK", and
            // would fully match TSP100IV's fallback "^Star TSP1[0-9]{2}.*". Without this check it
            // would come back as TSP100IV with isFallback.
            if (productName == null || excludedNames.contains(productName)) {
                return model
            }

            // Entries are visited in the map's own order, so the first spec whose exact pattern
            // passes wins even when a later spec would also match.
            for (targetSpec in specMap) {
                // Specs without a productNamePattern take no part in either pass.
                val namePattern = targetSpec.value.productNamePattern ?: continue
                // Regex.matches requires the whole name to match. A pattern with no trailing .*,
                // such as "^Star TSP1[0-9]{2}IIIU", accepts "Star TSP143IIIU" but rejects "Star
                // TSP143IIIU X".
                if (!namePattern.first.toRegex().matches(productName)) {
                    continue
                }
                // A name match is enough on its own unless the spec sets isNeedToCheckProductId;
                // then a known productId must also appear in productIds. Trace with specs: "Star
                // Micronics USB Device" with productId 4115 matches CD5's name and 4115 is in its
                // list, so CD5 is returned. With productId 1 the list test fails, and the loop
                // moves on to the next spec instead of returning.
                if (targetSpec.value.isNeedToCheckProductId && (productId != null)) {
                    // productIds may be null, and comparing the result with true treats that as no
                    // match.
                    if (targetSpec.value.productIds?.contains(productId) == true) {
                        return model.copy(model = targetSpec.key)
                    }
                } else {
                    // The else branch is also reached when the check is required but no productId
                    // was given. Such a spec is skipped rather than accepted on its name alone.
                    if (targetSpec.value.isNeedToCheckProductId && productId == null) {
                        continue
                    }
                    // Reached only when the spec does not ask for a product-ID check, whether or
                    // not a productId was passed.
                    return model.copy(model = targetSpec.key)
                }
            }

            // This pass runs only after no exact pattern matched in any spec, and it ignores
            // productId and isNeedToCheckProductId. With specs, the CD5 case with productId 1 ends
            // as Unknown, because CD5 has no second pattern and no other fallback accepts that
            // name.
            for (targetSpec in specMap) {
                // The safe call gives null both when the spec has no pattern pair and when its
                // pair has no second entry, and either way the spec is skipped.
                val namePattern = targetSpec.value.productNamePattern?.second ?: continue
                if (namePattern.toRegex().matches(productName)) {
                    return model.copy(model = targetSpec.key, isFallback = true)
                }
            }
            return model
        }

        /**
         * Same two-pass search over bluetoothDeviceNamePattern, but the name cannot be null and
         * there is no exclusion list or product-ID step.
         */
        internal fun matchBluetoothName(
            bluetoothDeviceName: String,
            specMap: Map<StarPrinterModel, PrinterProfile>,
        ): ModelDetectionInformation {
            // isEstimated is set on the base value and copy keeps it, so every result of this
            // function carries it, the Unknown one included.
            val model =
                ModelDetectionInformation(model = StarPrinterModel.Unknown, isEstimated = true)

            // Specs without a Bluetooth pattern are skipped in both passes.
            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.bluetoothDeviceNamePattern ?: continue
                // With specs, "TSP100-1234" fails the exact patterns of TSP100IV_SK and TSP100IV
                // because "IV" does not follow the digits. It then matches TSP100IIIBI's
                // "^TSP100-.*".
                if (namePattern.first.toRegex().matches(bluetoothDeviceName)) {
                    return model.copy(model = targetSpec.key)
                }
            }

            for (targetSpec in specMap) {
                // TSP100IV's fallback "^TSP1[0-9]{2}[^-]+.*" needs at least one non-hyphen
                // character right after the three digits. A name like "TSP100-1234" therefore
                // cannot reach it, while "TSP143ABC" lands on TSP100IV with isFallback.
                val namePattern = targetSpec.value.bluetoothDeviceNamePattern?.second ?: continue
                if (namePattern.toRegex().matches(bluetoothDeviceName)) {
                    return model.copy(model = targetSpec.key, isFallback = true)
                }
            }
            return model
        }

        /**
         * Two-pass search over deviceModelPattern, in which a null deviceModel returns Unknown
         * without scanning.
         */
        internal fun matchDeviceModel(
            deviceModel: String?,
            specMap: Map<StarPrinterModel, PrinterProfile>,
        ): ModelDetectionInformation {
            val model =
                ModelDetectionInformation(model = StarPrinterModel.Unknown)
            if (deviceModel == null) {
                return model
            }

            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.deviceModelPattern ?: continue
                // With specs, "TSP143IIIW (STR_T-001)" fails the TSP100IV patterns on both "IV"
                // and the "(STR-001)" suffix, then matches TSP100IIIW's exact pattern. The
                // trailing $ means nothing may follow the parenthesised suffix.
                if (namePattern.first.toRegex().matches(deviceModel)) {
                    return model.copy(model = targetSpec.key)
                }
            }

            for (targetSpec in specMap) {
                // With specs, "BSC10 (STR-001)" fails BSC10II's exact pattern, which needs "II "
                // after the digits. It then matches the fallback "^BSC[0-9]{2}.*\(STR-001\)$" and
                // returns BSC10II with isFallback.
                val namePattern = targetSpec.value.deviceModelPattern?.second ?: continue
                if (namePattern.toRegex().matches(deviceModel)) {
                    return model.copy(model = targetSpec.key, isFallback = true)
                }
            }

            return model
        }

        /**
         * Two-pass search over exModelNamePattern, in which a null exModelName returns Unknown
         * without scanning.
         */
        internal fun matchExModelName(
            exModelName: String?,
            specMap: Map<StarPrinterModel, PrinterProfile>,
        ): ModelDetectionInformation {
            val model =
                ModelDetectionInformation(model = StarPrinterModel.Unknown)
            if (exModelName == null) {
                return model
            }

            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.exModelNamePattern ?: continue
                // specs lists TSP100IV_SK before TSP100IV, and "TSP143IV SK" fits both exact
                // patterns, so iteration order is what returns the SK model. "TSP143IV" fails the
                // SK pattern and reaches TSP100IV.
                if (namePattern.first.toRegex().matches(exModelName)) {
                    return model.copy(model = targetSpec.key)
                }
            }
            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.exModelNamePattern?.second ?: continue
                // With specs, "TSP143" matches no exact pattern and skips TSP100IV_SK's fallback,
                // which requires "SK". It returns TSP100IV with isFallback.
                if (namePattern.toRegex().matches(exModelName)) {
                    return model.copy(model = targetSpec.key, isFallback = true)
                }
            }
            return model
        }

        /**
         * firmwareNamePattern and its first entry are used without safe calls, so every profile
         * searched here has an exact firmware pattern and only the second entry is optional.
         */
        internal fun matchFirmwareName(
            firmwareName: String,
            specMap: Map<StarPrinterModel, PrinterProfile>,
        ): ModelDetectionInformation {
            val model =
                ModelDetectionInformation(model = StarPrinterModel.Unknown)
            for (targetSpec in specMap) {
                // With specs, "TSP100IIIW Ver1.0" would also satisfy TSP100IV's fallback
                // "^TSP1[0-9]{2}.*". The fallback pass only starts after every exact pattern has
                // failed, so TSP100IIIW wins here even though it sits later in the map.
                if (targetSpec.value.firmwareNamePattern.first.toRegex().matches(firmwareName)) {
                    return model.copy(model = targetSpec.key)
                }
            }

            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.firmwareNamePattern.second ?: continue
                // With specs, "BSC10Ver1.0" fails "^BSC[0-9]{2}IIVer.*", matches "^BSC[0-9]{2}.*"
                // and returns BSC10II with isFallback.
                if (namePattern.toRegex().matches(firmwareName)) {
                    return model.copy(model = targetSpec.key, isFallback = true)
                }
            }

            return model
        }

        /**
         * Two-pass search over peripheralNamePattern, in which the name cannot be null and specs
         * without that pattern are skipped.
         */
        internal fun matchPeripheralName(
            peripheralName: String,
            specMap: Map<StarPrinterModel, PrinterProfile>,
        ): ModelDetectionInformation {
            val model =
                ModelDetectionInformation(model = StarPrinterModel.Unknown)
            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.peripheralNamePattern ?: continue
                // With specs, "MCD10" matches mC_Connect_Drawer's "^MCD[0-9]{2}.*" and "mC-Label2"
                // matches mC_Label2. A TSP name with "IV" but no "SK" passes over TSP100IV_SK and
                // returns TSP100IV.
                if (namePattern.first.toRegex().matches(peripheralName)) {
                    return model.copy(model = targetSpec.key)
                }
            }

            for (targetSpec in specMap) {
                val namePattern = targetSpec.value.peripheralNamePattern?.second ?: continue
                if (namePattern.toRegex().matches(peripheralName)) {
                    return model.copy(model = targetSpec.key, isFallback = true)
                }
            }
            return model
        }

        // Product names that are never matched by name.
        private val excludedNames =
            listOf(
                "Star TSP143",
                "Star TSP113",
                "Star TSP143GT",
                "Star TSP113GT",
            )

        /**
         * When this map is passed to the matchers, its insertion order is the search priority, so
         * a narrower entry must stay ahead of a broader one. TSP100IV_SK sits before TSP100IV
         * because "^TSP1[0-9]{2}IV.*" would also accept SK names. A null second pattern means the
         * entry has no fallback in that lookup, and a missing pattern pair means the entry takes
         * no part in it. The emulation, flags, versions and capability values in each profile are
         * not read by the matchers here.
         */
        internal val specs: LinkedHashMap<StarPrinterModel, PrinterProfile> =
            linkedMapOf(
                StarPrinterModel.TSP100IV_SK to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "TSP100IV_SK",
                        firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                        deviceModelPattern =
                            Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)${'$'}", "^TSP1[0-9]{2}.*\\(STR-001\\)${'$'}"),
                        exModelNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                        detectModelByExModelName = true,
                        firmwareVersion = "4.0.0",
                        bluetoothDeviceNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                        peripheralNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                        productIds = listOf(3),
                        productNamePattern =
                            Pair("^Star TSP1[0-9]{2}IV.*SK.*", "^Star TSP1[0-9]{2}.*SK.*"),
                        isStatusReceiveCapability = true,
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        isSupportedOtherDevices = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.TSP100IV to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "TSP100IV",
                        firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                        deviceModelPattern =
                            Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)${'$'}", "^TSP1[0-9]{2}.*\\(STR-001\\)${'$'}"),
                        exModelNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                        detectModelByExModelName = true,
                        firmwareVersion = "4.0.0",
                        bluetoothDeviceNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}[^-]+.*"),
                        peripheralNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                        productIds = listOf(3),
                        productNamePattern = Pair("^Star TSP1[0-9]{2}IV.*", "^Star TSP1[0-9]{2}.*"),
                        isStatusReceiveCapability = true,
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        isSupportedOtherDevices = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.TSP100IIIW to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100IIIW",
                        firmwareNamePattern = Pair("^TSP100IIIW.*", null),
                        deviceModelPattern = Pair("^TSP1[0-9]{2}IIIW \\(STR_T-001\\)${'$'}", null),
                        capability = PrinterCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100IIILAN to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100IIILAN",
                        firmwareNamePattern = Pair("^TSP100IIILAN.*", null),
                        deviceModelPattern = Pair("^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)${'$'}", null),
                        capability = PrinterCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100LAN to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100LAN",
                        firmwareNamePattern = Pair("", null),
                        deviceModelPattern = Pair("^TSP1[0-9]{2} \\(STR_T-001\\)${'$'}", null),
                    ),
                StarPrinterModel.TSP100IIIBI to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100IIIBI",
                        firmwareNamePattern = Pair("^TSP100IIIB.*", null),
                        bluetoothDeviceNamePattern = Pair("^TSP100-.*", null),
                        capability = PrinterCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100IIIU to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100IIIU",
                        firmwareNamePattern = Pair("^TSP100IIIU.*", null),
                        productIds = listOf(3),
                        productNamePattern = Pair("^Star TSP1[0-9]{2}IIIU", null),
                        isPrinterDiscoveryCapability = true,
                        capability = PrinterCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100IIU_Plus to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100IIU+",
                        firmwareNamePattern = Pair("^TSP100IIU\\+.*", null),
                        productIds = listOf(3),
                        productNamePattern = Pair("^Star TSP1[0-9]{2}IIU\\+", null),
                        capability = PrinterCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100ECO to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarGraphic,
                        variant = "TSP100ECO",
                        firmwareNamePattern = Pair("", null),
                        productIds = listOf(3),
                        productNamePattern = Pair("^Star TSP1[0-9]{2}ECO", null),
                        isDefaultPrinter = true,
                ),
                StarPrinterModel.mPOP to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "mPOP",
                        firmwareNamePattern = Pair("^POP[0-9]{2}.*", null),
                        bluetoothDeviceNamePattern = Pair(".*mPOP.*-.*", null),
                        productIds = listOf(23),
                        productNamePattern = Pair("^mPOP.*", null),
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Print2 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "mC_Print2",
                        firmwareNamePattern = Pair("^mC-Print2.*", null),
                        deviceModelPattern = Pair("^MCP2[0-9].*\\(STR-001\\)${'$'}", null),
                        bluetoothDeviceNamePattern = Pair("^mC-Print2.*-.*", null),
                        productIds = listOf(73),
                        productNamePattern = Pair("^mC-Print2.*", null),
                        isStatusReceiveCapability = true,
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Print3 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "mC_Print3",
                        firmwareNamePattern = Pair("^mC-Print3.*", null),
                        deviceModelPattern = Pair("^MCP3[0-9].*\\(STR-001\\)${'$'}", null),
                        bluetoothDeviceNamePattern = Pair("^mC-Print3.*-.*", null),
                        productIds = listOf(71),
                        productNamePattern = Pair("^mC-Print3.*", null),
                        isStatusReceiveCapability = true,
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Label2 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "mC_Label2",
                        firmwareNamePattern = Pair("^mC-Label2.*", null),
                        deviceModelPattern = Pair("^MCL2[0-9].*\\(STR-001\\)${'$'}", null),
                        bluetoothDeviceNamePattern = Pair("^mC-Label2.*-.*", null),
                        peripheralNamePattern = Pair("^mC-Label2.*", null),
                        productIds = listOf(29),
                        productNamePattern = Pair("^mC-Label2.*", null),
                        isPhysicalDevice = true,
                        bluetoothLeConnectDelay = 2000,
                        isStatusReceiveCapability = true,
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        isDiscoverableUSBDevice = true,
                        isSupportedOtherDevices = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Label3 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "mC_Label3",
                        firmwareNamePattern = Pair("^mC-Label3.*", null),
                        deviceModelPattern = Pair("^MCL3[0-9].*\\(STR-001\\)${'$'}", null),
                        bluetoothDeviceNamePattern = Pair("^mC-Label3.*-.*", null),
                        productIds = listOf(25),
                        productNamePattern = Pair("^mC-Label3.*", null),
                        isCashDrawerOpenCapability = true,
                        isStatusReceiveCapability = true,
                        isPrinterConnectionCapability = true,
                        isPrinterDiscoveryCapability = true,
                        isDiscoverableBLEDevice = true,
                        isDiscoverableUSBDevice = true,
                        isSupportedOtherDevices = true,
                        capability = PrinterCapability(true, true, true),
                    ),
                StarPrinterModel.BSC10II to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "BSC10II",
                        firmwareNamePattern = Pair("^BSC[0-9]{2}IIVer.*", "^BSC[0-9]{2}.*"),
                        deviceModelPattern = Pair("^BSC[0-9]{2}II \\(STR-001\\)${'$'}", "^BSC[0-9]{2}.*\\(STR-001\\)${'$'}"),
                        productIds = listOf(27),
                        productNamePattern = Pair("^BSC[0-9]{2}II${'$'}", "^BSC[0-9]{2}.*"),
                        isStatusReceiveCapability = true,
                        isSupportedOtherDevices = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.TSP650II to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarLine,
                        variant = "TSP650II",
                        firmwareNamePattern = Pair("^TSP650II.*", null),
                        deviceModelPattern = Pair("^TSP65[0-9] \\(STR_T-001\\)${'$'}", null),
                        productIds = listOf(1),
                        productNamePattern = Pair("^TSP65[0-9] \\(STR.*\\).*", null),
                        isDefaultPrinter = true,
                    ),
                StarPrinterModel.TSP700II to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarLine,
                        variant = "TSP700II",
                        firmwareNamePattern = Pair("^TSP700II.*", null),
                        deviceModelPattern = Pair("^TSP7[0-9]{2}II \\(STR_T-001\\)${'$'}", null),
                        productIds = listOf(1),
                        productNamePattern = Pair("^TSP7[0-9]{2}II \\(STR.*\\).*", null),
                        isDefaultPrinter = true,
                    ),
                StarPrinterModel.TSP800II to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarLine,
                        variant = "TSP800II",
                        firmwareNamePattern = Pair("^TSP800II.*", null),
                        deviceModelPattern = Pair("^TSP8[0-9]{2}II \\(STR_T-001\\)${'$'}", null),
                        productIds = listOf(1),
                        productNamePattern = Pair("^TSP8[0-9]{2}II \\(STR.*\\).*", null),
                        isDefaultPrinter = true,
                    ),
                StarPrinterModel.SP700 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarDot,
                        variant = "SP700",
                        firmwareNamePattern = Pair("^S7.*", null),
                        deviceModelPattern = Pair("^SP7[0-9]{2} \\(STR-001\\)${'$'}", null),
                        productIds = listOf(1),
                        productNamePattern = Pair("^SP7[0-9]{2}.*", null),
                        isDefaultPrinter = true,
                    ),
                StarPrinterModel.SM_S210i to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SM_S210i",
                        firmwareNamePattern = Pair("^SM-S21[0-9]I.*", null),
                    ),
                StarPrinterModel.SM_T300 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SM_T300",
                        firmwareNamePattern = Pair("^SM-T30[0-9]Ver.*", null),
                    ),
                StarPrinterModel.SM_T300i to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SM_T300i",
                        firmwareNamePattern = Pair("^SM-T30[0-9]I.*", null),
                    ),
                StarPrinterModel.SM_T400i to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SM_T400i",
                        firmwareNamePattern = Pair("^SM-T40[0-9]I.*", null),
                    ),
                StarPrinterModel.SM_L200 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SM_L200",
                        firmwareNamePattern = Pair("^SM-L20[0-9].*", null),
                        bluetoothDeviceNamePattern = Pair("^STAR L20[0-9]-.*", null),
                    ),
                StarPrinterModel.SM_L300 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SM_L300",
                        firmwareNamePattern = Pair("^SM-L30[0-9].*", null),
                        bluetoothDeviceNamePattern = Pair("^STAR L30[0-9]-.*", null),
                    ),
                StarPrinterModel.SK1_2xx to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SK1_2XX",
                        firmwareNamePattern = Pair("^SK1-2[0-9]{2}.*", null),
                        productIds = listOf(75),
                        productNamePattern = Pair("^SK1-2[0-9]{2}.*", null),
                    ),
                StarPrinterModel.SK1_3xx to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "SK1_3XX",
                        firmwareNamePattern = Pair("^SK1-3[0-9]{2}.*", null),
                        productIds = listOf(77),
                        productNamePattern = Pair("^SK1-3[0-9]{2}.*", null),
                    ),
                StarPrinterModel.mC_Connect_Drawer to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarPRNT,
                        variant = "mC_Connect_Drawer",
                        firmwareNamePattern = Pair("^mC-ConnectDrawer.*", null),
                        deviceModelPattern = Pair("^MCD[0-9]{2}.*\\(STR-001\\)${'$'}", null),
                        firmwareVersion = "4.0.1",
                        peripheralNamePattern = Pair("^MCD[0-9]{2}.*", null),
                        productIds = listOf(4104),
                        productNamePattern = Pair("^mC-Connect Drawer.*", null),
                        isCashDrawerOpenCapability = true,
                        isStatusReceiveCapability = true,
                        isDiscoverableUSBDevice = true,
                        isSupportedOtherDevices = true,
                        capability = PrinterCapability(true, true, false),
                    ),
                StarPrinterModel.CD5 to
                    PrinterProfile(
                        emulation = StarPrinterEmulation.StarCD5,
                        variant = "CD5",
                        firmwareNamePattern = Pair("", null),
                        productIds = listOf(4113, 4114, 4115, 4116, 4117, 4118, 4119, 4120),
                        isNeedToCheckProductId = true,
                        productNamePattern = Pair("^Star Micronics USB Device.*", null),
                    ),
            )
    }
}
