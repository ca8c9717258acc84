/*
 * Builds a script that enhances a server login page inside the WebView. It rewrites an empty or
 * default next field and adds a remember-credentials checkbox and a status line. It restores saved
 * credentials and saves changes over window.StargoCredentialBridge. The script ends by posting a
 * load message; the app answers through onmessage with either the stored account or a saveResult.
 * The script's value is a status string: subframe, no-login-form, remember-unavailable,
 * already-enhanced or enhanced.
 */
package com.jalbelia.mobile

object MobileLoginEnhancer {
    /**
     * Backslashes must be escaped first. Replacing quotes first would turn ' into \' and then into
     * \\', ending the string early; for example, a\b' correctly becomes a\\b\'. In the returned
     * script, a password is filled only when its field is empty and the username field equals the
     * stored username. Typing a different username while the autofilled password is unchanged
     * clears the password. A failed save or an unparseable message unticks the box and shows the
     * status line. From then on, load replies no longer change the box.
     */
    fun build(desiredNext: String): String {
        // Escape for embedding inside a single-quoted JS string literal.
        val safeNext = desiredNext
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("<", "\\u003c")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        // The helper key in localStorage is removed on every run, even in subframes. next is
        // rewritten before the bridge check, so that still happens without a bridge. A hidden
        // marker input makes any later run return already-enhanced. persistState sends remember
        // true only if the box is ticked and both fields are filled; otherwise it sends empty
        // values with remember false. Each save increments saveRequestId, and a saveResult whose
        // requestId is present but not the latest is ignored. On a load reply, the box follows
        // remember unless the user toggled it, and fields are filled only before any edit.
        return """
        (function() {
          try { window.localStorage.removeItem('__stargo_auth_helper_v1'); } catch (_e) {}
          if (window.top !== window) return 'subframe';
          var desiredNext = '$safeNext';
          var form = document.getElementById('login-form') || document.querySelector('form[action*="/login"]');
          var uInput = document.getElementById('u') || (form && form.querySelector('input[name="username"]'));
          var pInput = document.getElementById('p') || (form && form.querySelector('input[name="password"]'));
          var goBtn = document.getElementById('go') || (form && form.querySelector('button[type="submit"]'));
          if (!form || !uInput || !pInput || !goBtn) return 'no-login-form';

          var nextInput = form.querySelector('input[name="next"]');
          if (nextInput && (!nextInput.value || nextInput.value === '/' || nextInput.value === '/desktop')) {
            nextInput.value = desiredNext;
          }
          var bridge = window.StargoCredentialBridge;
          if (!bridge || typeof bridge.postMessage !== 'function') return 'remember-unavailable';
          if (document.getElementById('__stargo_client_auth_enhanced')) return 'already-enhanced';
          var marker = document.createElement('input');
          marker.type = 'hidden';
          marker.id = '__stargo_client_auth_enhanced';
          marker.value = '1';
          form.appendChild(marker);

          var forgotLink = form.querySelector('a[href*="/forgot"]');
          var helpRow = form.querySelector('.help-row') || (forgotLink && forgotLink.parentElement !== form ? forgotLink.parentElement : null);
          if (!helpRow) {
            helpRow = document.createElement('div');
            helpRow.className = 'help-row';
            goBtn.parentNode.insertBefore(helpRow, goBtn);
          }
          helpRow.style.cssText = 'display:flex;align-items:center;justify-content:space-between;gap:12px;margin:2px 0 10px;flex-wrap:wrap;';
          var rememberLabel = document.createElement('label');
          rememberLabel.id = '__stargo_remember_label';
          rememberLabel.style.cssText = 'display:inline-flex;align-items:center;gap:8px;margin:0;cursor:pointer;font-size:13px;line-height:20px;color:rgba(250,250,250,0.82);user-select:none;';
          var rememberCb = document.createElement('input');
          rememberCb.type = 'checkbox';
          rememberCb.id = '__stargo_remember_cb';
          rememberCb.checked = false;
          rememberCb.style.cssText = 'width:16px;height:16px;margin:0;accent-color:#8f70ff;cursor:pointer;';
          var rememberSpan = document.createElement('span');
          rememberSpan.textContent = '记住账号密码';
          rememberLabel.appendChild(rememberCb);
          rememberLabel.appendChild(rememberSpan);
          helpRow.insertBefore(rememberLabel, helpRow.firstChild);
          var rememberStatus = document.createElement('div');
          rememberStatus.id = '__stargo_remember_status';
          rememberStatus.role = 'status';
          rememberStatus.hidden = true;
          rememberStatus.style.cssText = 'font-size:12px;line-height:18px;color:#ffb4ab;margin:4px 0 10px;';
          goBtn.parentNode.insertBefore(rememberStatus, goBtn);

          var edited = false;
          var rememberChanged = false;
          var autofilledUser = '';
          var autofilledPassword = '';
          var saveRequestId = 0;
          function showSaveFailure() {
            rememberCb.checked = false;
            rememberChanged = true;
            rememberStatus.textContent = '无法安全保存或清除账号密码，请重试。当前不再回填，你仍可继续登录。';
            rememberStatus.hidden = false;
          }
          bridge.onmessage = function(event) {
            try {
              var message = JSON.parse(event.data);
              if (message.action === 'saveResult') {
                if (message.requestId !== undefined && message.requestId !== saveRequestId) return;
                if (message.ok !== true) {
                  showSaveFailure();
                } else {
                  rememberStatus.hidden = true;
                  rememberStatus.textContent = '';
                }
                return;
              }
              if (!rememberChanged) rememberCb.checked = message.remember === true;
              if (edited) return;
              if (message.remember === true) {
                if (!uInput.value) uInput.value = String(message.username || '');
                if (!pInput.value && uInput.value === message.username) {
                  pInput.value = String(message.password || '');
                  autofilledUser = uInput.value;
                  autofilledPassword = pInput.value;
                }
              }
            } catch (_e) { showSaveFailure(); }
          };
          function persistState() {
            var username = String(uInput.value || '').trim();
            var password = String(pInput.value || '');
            // Incomplete edits clear the previous account without changing the user's opt-in.
            var remember = Boolean(rememberCb.checked && username && password);
            saveRequestId += 1;
            try {
              bridge.postMessage(JSON.stringify({
                action: 'save',
                requestId: saveRequestId,
                username: remember ? username : '',
                password: remember ? password : '',
                remember: remember
              }));
            } catch (_e) { showSaveFailure(); }
          }
          rememberCb.addEventListener('change', function() {
            rememberChanged = true;
            edited = true;
            persistState();
          });
          uInput.addEventListener('input', function() {
            edited = true;
            if (autofilledUser && uInput.value !== autofilledUser && pInput.value === autofilledPassword) {
              pInput.value = '';
              autofilledUser = '';
              autofilledPassword = '';
            }
          });
          pInput.addEventListener('input', function() { edited = true; });
          uInput.addEventListener('change', persistState);
          pInput.addEventListener('change', persistState);
          form.addEventListener('submit', function() {
            edited = true;
            persistState();
          }, true);
          bridge.postMessage(JSON.stringify({action: 'load'}));
          return 'enhanced';
        })();
        """.trimIndent()
    }
}
