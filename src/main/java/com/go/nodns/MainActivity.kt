package com.go.nodns

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Activité de lancement : affiche [DnsChangerScreen] et active ou désactive [DnsVpnService].
 */
class MainActivity : ComponentActivity() {

    /** État affiché par l'écran : vrai quand le brouilleur DNS est actif. */
    private var isVpnActive by mutableStateOf(false)

    /** Autorisation VPN demandée au système : le service ne démarre que si elle est accordée. */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startVpnService()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DnsChangerScreen(isVpnActive = isVpnActive, onToggleVpn = ::toggleVpn)
        }
    }

    /**
     * Active le brouilleur, après l'autorisation VPN si le système la demande, ou le désactive.
     */
    private fun toggleVpn() {
        if (isVpnActive) {
            startService(Intent(this, DnsVpnService::class.java).setAction("STOP"))
            isVpnActive = false
        } else {
            val consentIntent = VpnService.prepare(this)
            if (consentIntent != null) vpnConsent.launch(consentIntent) else startVpnService()
        }
    }

    /** Démarre [DnsVpnService] avec l'action START et affiche l'état activé. */
    private fun startVpnService() {
        startService(Intent(this, DnsVpnService::class.java).setAction("START"))
        isVpnActive = true
    }
}

/**
 * Interface utilisateur principale de l'application.
 * Cette fonction Composable gère l'affichage de l'état actif ou inactif du DNS,
 * ainsi que le design graphique des éléments (icônes, textes et boutons).
 *
 * @param isVpnActive Booléen indiquant si le DNS alternatif est actuellement actif.
 * @param onToggleVpn Fonction appelée lorsque l'utilisateur clique sur le bouton d'action.
 */
@Composable
fun DnsChangerScreen(
    isVpnActive: Boolean,
    onToggleVpn: () -> Unit
) {
    // Palette de couleurs principale de l'interface
    val primaryColor = Color(0xFFF48625)    // Orange
    val backgroundColor = Color(0xFF141414) // Gris très foncé de fond
    val textColor = Color(0xFFE5E5E5)       // Gris clair
    val greenColor = Color(0xFF4CAF50)      // Vert succès
    val redColor = Color(0xFFD32F2F)        // Rouge alerte

    // The vertical gradient runs from backgroundColor at the top to a lighter gray at the bottom.
    // contentAlignment has no visible effect because the Column below fills the whole Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        backgroundColor,
                        Color(0xFF2C2C2C)
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The 32dp padding applies on every side, and Arrangement.Center centers the whole stack
        // vertically. Changing the height of any child therefore shifts every other element up or
        // down.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Grande icône de statut en haut de l'écran
            // Utilise CheckCircle si actif (Vert) ou Lock si inactif (couleur principale)
            Icon(
                imageVector = if (isVpnActive) Icons.Filled.CheckCircle else Icons.Filled.Lock,
                contentDescription = if (isVpnActive) "Déverrouillé" else "Verrouillé",
                modifier = Modifier.size(120.dp),
                tint = if (isVpnActive) greenColor else primaryColor
            )

            // This spacer is the only gap between the icon and the title. The title has no padding
            // of its own, and the status text below carries a 48dp bottom padding instead.
            Spacer(modifier = Modifier.height(32.dp))

            // Titre de l'application
            Text(
                text = "DNS BROUILLEUR",
                color = primaryColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )

            // Affichage textuel dynamique de l'état (ACTIVÉ / DÉSACTIVÉ)
            Text(
                text = if (isVpnActive) "ACTIVÉ" else "DÉSACTIVÉ",
                modifier = Modifier.padding(bottom = 48.dp),
                color = if (isVpnActive) greenColor else textColor,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )

            // Carte explicative de l'état du brouilleur de DNS
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isVpnActive) Color(0xFF1B5E20) else Color(0xFF7F0000)
                )
            ) {
                // The card's dark green or dark red background comes from isVpnActive. The text
                // colors inside are picked to stay readable on both.
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The emoji dot repeats the state that the card color already shows, so the
                    // state stays visible even when the colors are hard to tell apart.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = if (isVpnActive) "🟢" else "🔴",
                            modifier = Modifier.padding(end = 8.dp),
                            fontSize = 24.sp
                        )

                        // Center alignment only matters when the label wraps onto more than one
                        // line on narrow screens.
                        Text(
                            text = if (isVpnActive) "Brouilleur DNS activé" else "DNS automatique",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }

                    // Description de l'usage selon l'état du brouilleur
                    if (isVpnActive) {
                        // Both branches use the same padding and font size. Switching state then
                        // changes only the wording and tint, and the card height changes only with
                        // text length.
                        Text(
                            text = "Votre opérateur ne peut plus décider pour vous !",
                            modifier = Modifier.padding(top = 8.dp),
                            color = Color(0xFFE8F5E8),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        // This light red tint is chosen for contrast against the 0xFF7F0000 card
                        // background.
                        Text(
                            text = "Votre opérateur peut contrôler vos DNS",
                            modifier = Modifier.padding(top = 8.dp),
                            color = Color(0xFFFFB3B3),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }

            // Bouton principal interactif
            Button(
                onClick = onToggleVpn,
                modifier = Modifier
                    .width(280.dp)
                    .height(64.dp),
                shape = RoundedCornerShape(32.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isVpnActive) redColor else greenColor
                )
            ) {
                // The label and button color describe the action the click will perform, not the
                // current state. That is why an active state shows a red "deactivate" button.
                Text(
                    text = if (isVpnActive) "🔴 DÉSACTIVER BROUILLEUR" else "🟢 ACTIVER BROUILLEUR",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The button gets 32dp of space above it from the card's bottom padding. This spacer
            // adds 24dp below it.
            Spacer(modifier = Modifier.height(24.dp))

            // Note d'information sous le bouton
            Text(
                text = "Le brouilleur DNS empêche votre opérateur de décider pour vous quels sites vous avez le droit de visiter ou pas et bloque par la même occasion les publicités !",
                color = textColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
        }
    }
}
