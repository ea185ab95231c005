/*
 * Resolves a broad StarPrinterModel plus the set of interfaces a printer reports to one concrete
 * hardware variant with its own display name. Each constant pairs a StarPrinterModel with the
 * interface set it is built with. One constant also carries a second set in
 * verUpMountedInterfaces. findModel is the only lookup: when a StarPrinterModel has a single
 * constant it returns that constant outright, and otherwise it compares the reported set with each
 * constant's sets in declaration order. UNKNOWN is returned whenever no constant fits, so callers
 * always get a non-null value.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.commandparser.MountedInterfaces

/**
 * mountedInterfaces defaults to MountedInterfaces() and verUpMountedInterfaces to null. A null
 * second set never equals the non-null set findModel receives, so only a constant that declares a
 * second set can match through it.
 */
internal enum class KnownPrinterModel(
    val printerModel: StarPrinterModel,
    val mountedInterfaces: MountedInterfaces = MountedInterfaces(),
    val verUpMountedInterfaces: MountedInterfaces? = null
) {
    /**
     * Fallback result of findModel. It is also the only constant for StarPrinterModel.Unknown, so
     * that model resolves here through the single-match branch.
     */
    UNKNOWN(
        StarPrinterModel.Unknown,
        MountedInterfaces()
    ) {
        override fun getDisplayName(): String {
            return "Unknown"
        }
    },

    /**
     * The second set adds bluetoothLe to the first. A report equal to it equals neither mC_Label2
     * first set, so findModel reaches this constant only through verUpMountedInterfaces.
     */
    MCL21CWBI(
        StarPrinterModel.mC_Label2,
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            bluetooth = true,
            lan = true,
            wiFi = true
        ),
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            bluetooth = true,
            bluetoothLe = true,
            lan = true,
            wiFi = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCL21CWBI"
        }
    },

    /**
     * Shares mC_Label2 with MCL21CWBI, so findModel can tell the two apart only by interfaces;
     * this one has no bluetooth or wiFi.
     */
    MCL21CI(
        StarPrinterModel.mC_Label2,
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCL21CI"
        }
    },

    /**
     * MCL32CBI and MCL32CI differ only in bluetooth, the sole field findModel can separate them
     * by.
     */
    MCL32CBI(
        StarPrinterModel.mC_Label3,
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            bluetooth = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCL32CBI"
        }
    },

    MCL32CI(
        StarPrinterModel.mC_Label3,
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCL32CI"
        }

    },

    /**
     * First of seven mC_Print3 constants. Because findModel takes the earliest constant whose set
     * is equal, two of these with the same set would make the later one unreachable.
     */
    MCP31LB(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usb = true,
            lightning = true,
            bluetooth = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP31LB"
        }
    },

    MCP31L(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usb = true,
            lightning = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP31L"
        }
    },

    /**
     * Declares bluetoothNonMfi rather than bluetooth. For example, an mC_Print3 report of
     * usbCType, bluetooth and lan equals no first set of the seven constants, and none of them has
     * a second set, so the result is UNKNOWN.
     */
    MCP31CB(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usbCType = true,
            bluetoothNonMfi = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP31CB"
        }
    },

    MCP31C(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usbCType = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP31C"
        }
    },

    MCP31CBI(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            bluetooth = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP31CBI"
        }
    },

    MCP31CI(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usbCType = true,
            usbMfi = true,
            usbCMfi = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP31CI"
        }
    },

    MCP30(
        StarPrinterModel.mC_Print3,
        MountedInterfaces(
            usb = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP30"
        }
    },

    MCP21LB(
        StarPrinterModel.mC_Print2,
        MountedInterfaces(
            usb = true,
            lightning = true,
            bluetooth = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP21LB"
        }
    },

    MCP20B(
        StarPrinterModel.mC_Print2,
        MountedInterfaces(
            usb = true,
            bluetooth = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP20B"
        }
    },

    MCP20(
        StarPrinterModel.mC_Print2,
        MountedInterfaces(
            usb = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCP20"
        }
    },

    /**
     * The three mPOP constants differ in usbMfi and usbCMfi as well as bluetooth. For example, usb
     * with usbMfi alone selects POP10CI, while adding usbCMfi and bluetooth selects POP10CBI.
     */
    POP10(
        StarPrinterModel.mPOP,
        MountedInterfaces(
            usb = true,
            bluetooth = true
        )
    ) {
        override fun getDisplayName(): String {
            return "POP10"
        }
    },

    POP10CI(
        StarPrinterModel.mPOP,
        MountedInterfaces(
            usb = true,
            usbMfi = true
        )
    ) {
        override fun getDisplayName(): String {
            return "POP10CI"
        }
    },

    POP10CBI(
        StarPrinterModel.mPOP,
        MountedInterfaces(
            usb = true,
            usbMfi = true,
            usbCMfi = true,
            bluetooth = true
        )
    ) {
        override fun getDisplayName(): String {
            return "POP10CBI"
        }
    },

    /**
     * The display name here holds a hyphen that an enum identifier cannot, so getDisplayName
     * differs from the constant's name (TSP143IV_UE gives "TSP143IV-UE"). The SK and BSC10II
     * constants do the same.
     */
    TSP143IV_UE(
        StarPrinterModel.TSP100IV,
        MountedInterfaces(
            usbA = true,
            usbCType = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IV-UE"
        }
    },

    /**
     * Has the same interfaces as TSP143IV_UE but its own StarPrinterModel, so findModel never
     * weighs the two against each other; it competes only with TSP143IV_UEWB_SK.
     */
    TSP143IV_UE_SK(
        StarPrinterModel.TSP100IV_SK,
        MountedInterfaces(
            usbA = true,
            usbCType = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IV-UE SK"
        }
    },

    TSP143IV_UEWB(
        StarPrinterModel.TSP100IV,
        MountedInterfaces(
            usbA = true,
            usbCType = true,
            bluetooth = true,
            lan = true,
            wiFi = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IV-UEWB"
        }
    },

    TSP143IV_UEWB_SK(
        StarPrinterModel.TSP100IV_SK,
        MountedInterfaces(
            usbA = true,
            usbCType = true,
            bluetooth = true,
            lan = true,
            wiFi = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IV-UEWB SK"
        }
    },

    /**
     * Each TSP100III model has exactly one constant, so findModel returns it from the count check
     * without looking at the reported interfaces. The same holds for TSP143IIUPLUS and MCD10UEWB.
     */
    TSP143IIILAN(
        StarPrinterModel.TSP100IIILAN,
        MountedInterfaces(
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IIILAN"
        }
    },

    TSP143IIIW(
        StarPrinterModel.TSP100IIIW,
        MountedInterfaces(
            wiFi = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IIIW"
        }
    },

    TSP143IIIBI(
        StarPrinterModel.TSP100IIIBI,
        MountedInterfaces(
            bluetooth = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IIIBI"
        }
    },

    TSP143IIIU(
        StarPrinterModel.TSP100IIIU,
        MountedInterfaces(
            usb = true,
            lightning = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IIIU"
        }
    },

    TSP143IIUPLUS(
        StarPrinterModel.TSP100IIU_Plus,
        MountedInterfaces(
            usb = true
        )
    ) {
        override fun getDisplayName(): String {
            return "TSP143IIU+"
        }
    },

    BSC10II_UE(
        StarPrinterModel.BSC10II,
        MountedInterfaces(
            usbA = true,
            usbCType = true,
            lan = true
        )
    ) {
        override fun getDisplayName(): String {
            return "BSC10II-UE"
        }
    },

    /**
     * Only usbCType, against BSC10II_UE's usbA, usbCType and lan, which is what separates the two
     * BSC10II constants.
     */
    BSC10II_U(
        StarPrinterModel.BSC10II,
        MountedInterfaces(
            usbCType = true
        )
    ) {
        override fun getDisplayName(): String {
            return "BSC10II-U"
        }
    },

    MCD10UEWB(
        StarPrinterModel.mC_Connect_Drawer,
        MountedInterfaces(
            usbMicroB = true,
            bluetoothLe = true,
            lan = true,
            wiFi = true
        )
    ) {
        override fun getDisplayName(): String {
            return "MCD10UEWB"
        }
    }
    /**
     * The semicolon ends the constant list; Kotlin requires it before the abstract member and
     * companion that follow.
     */
    ;

    /**
     * Each constant overrides this with its product label, so there is no shared default.
     */
    abstract fun getDisplayName(): String

    companion object {
        internal fun findModel(printerModel: StarPrinterModel, mountedInterfaces: MountedInterfaces): KnownPrinterModel {
            // Counts the constants sharing the model by scanning values(). The count is 2 for
            // mC_Label2, 7 for mC_Print3, and 0 for a model that has no constant here.
            val count = values().count { it.printerModel == printerModel }

            // With exactly one candidate the reported interfaces are ignored. The find below
            // cannot miss, so its UNKNOWN fallback never applies.
            if (count == 1) {
                return (values().find { it.printerModel == printerModel } ?: UNKNOWN)
            }

            // Reached with zero or several candidates. When isNonDefault returns false, the
            // interface lookup is skipped and UNKNOWN is returned.
            if (mountedInterfaces.isNonDefault()) {
                // Every first set is tried before any second set, and each find takes the earliest
                // matching constant in declaration order. With zero candidates both finds miss and
                // UNKNOWN results.
                return (values()
                    .find { it.printerModel == printerModel && it.mountedInterfaces == mountedInterfaces }
                        ?: values().find { it.printerModel == printerModel && it.verUpMountedInterfaces == mountedInterfaces }
                        ?: UNKNOWN)
            }

            return UNKNOWN
        }
    }
}
