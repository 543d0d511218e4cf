package br.com.renvetro.mobile;

import static br.com.renvetro.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uemstub.UemServerStub;

/** Job 16: the technician console, opened by a long press on the brand title. */
@RunWith(RobolectricTestRunner.class)
public class TechConsoleTest {

    @Test
    public void longPressOpensConsoleAndOperatorRunsTheLiveDashboard() throws Exception {
        UemServerStub stub = startStub();
        try {
            pointAppAt(stub);
            MainActivity a = launch();
            View root = root(a);
            JSONObject ticket = new JSONObject().put("action", "open_ticket").put("subject", "Sem VPN");
            TbxHttpClient.postJson(apiOf(stub) + "/tbx/public/tbx-help-center/", ticket, null);

            assertTrue(find(root, "TBX Cloud • Agente UEM").performLongClick());
            assertNotNull(find(root, "Console Tecnico & Proprietario 24x7 (Login Nativo)"));
            assertNull(find(root, "Saude, Conformidade"));

            click(root, "Entrar no Console de Operacoes Mobile");
            assertEquals("Informe usuario e senha da plataforma.", ShadowToast.getTextOfLatestToast());
            type(root, "Usuario ou E-mail", "tecnico");
            type(root, "Senha do Operador", "errada");
            click(root, "Entrar no Console de Operacoes Mobile");
            waitUntil("failure", () -> screenText(root).contains("Falha de autenticacao: verifique credenciais / 2FA."));
            type(root, "Senha do Operador", "tbx-senha");
            click(root, "Entrar no Console de Operacoes Mobile");
            waitUntil("2FA asked", () -> screenText(root).contains("Informe o codigo 2FA TOTP de 6 digitos."));
            type(root, "Senha do Operador", "tbx-senha");
            type(root, "Codigo 2FA TOTP", "246810");
            click(root, "Entrar no Console de Operacoes Mobile");
            waitUntil("dashboard", () -> screenText(root).contains("Sessao tecnica iniciada com sucesso!"));
            String screen = screenText(root);
            assertTrue(screen.contains("Frota Total: 1 (1 servidores/PCs online • 1 celulares)\nChamados Abertos: 1"));
            assertTrue(screen.contains("[ONLINE] robolectric • ANDROID"));
            assertTrue(screen.contains("TBX-SUP-00001 • Sem VPN"));
            assertNull(find(root, "Console Tecnico & Proprietario 24x7 (Login Nativo)"));

            click(root, "[ONLINE] robolectric • ANDROID");
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            waitUntil("command queued", () -> screenText(root).contains("'lock_screen' enfileirado para"));
            synchronized (stub) {
                assertEquals("lock_screen", stub.pendingCommands.get(TbxSystemInspector.resolveDeviceUid(app())).get(0).get("command"));
            }

            click(root, "TBX-SUP-00001 • Sem VPN");
            AlertDialog reply = (AlertDialog) ShadowDialog.getLatestDialog();
            findType(reply.getWindow().getDecorView(), EditText.class).setText("VPN reconfigurada");
            reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("reply", () -> screenText(root).contains("Chamado TBX-SUP-00001 respondido (resolvido)"));
            assertTrue(screenText(root).contains("Chamados Abertos: 0"));

            click(root, "Disparar Ciclo de Autocura IA na Frota");
            waitUntil("self-heal", () -> screenText(root).contains("Autocura IA: 1 equipamentos avaliados, 1 abaixo da conformidade"));
            click(root, "Atualizar Frota & Filas Ao Vivo");
            waitUntil("refresh", () -> screenText(root).contains("Frota e filas sincronizadas ao vivo."));

            click(root, "Encerrar Sessao Tecnica neste Aparelho");
            assertNotNull(find(root, "Console Tecnico & Proprietario 24x7 (Login Nativo)"));
            assertFalse(prefs().contains("tech_knox_token"));
            click(root, "Painel");
            assertNull(find(root, "Console Tecnico & Proprietario 24x7 (Login Nativo)"));
        } finally {
            stub.stop();
        }
    }
}
